/*
 * Polls one SOS device on its own thread and turns client command requests into orders sent
 * through the sender object. run waits a random start delay, then once per polling period calls
 * update. While the status state is 3, update re-sends the audio-on order for the stored
 * connection. Otherwise it sends a maintenance test and marks a serialized clone online or offline
 * through Shared.model.updateDevice. sendCommands splits one SosCommands body into single-field
 * commands and hands each to a private method, which sends the order, records a DeviceAction with
 * result 1 or 2 in Shared.model and returns it. The priority field set through setSosPriority is
 * what resumeAudio sends, while openAudio checks the request's own priority against the current
 * connection.
 */
package art.servers.sosserver.controller.musatel;

import art.library.interop.InteropParameters;
import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;
import art.library.model.devices.DeviceAction;
import art.library.model.devices.DeviceActionResult;
import art.library.model.devices.sos.Sos;
import art.library.model.devices.sos.SosCommands;
import art.library.model.devices.sos.SosStatus;
import art.library.model.devices.sos.musatel.alarms.SosAlarmsMusatel;
import art.library.model.devices.sos.musatel.commands.SosCommandsMusatel;
import art.library.model.devices.sos.musatel.status.SosStatusMusatel;
import art.library.model.devices.sos.musatel.status.SosStatusMusatelConnection;
import art.library.utils.synchro.Mutex;
import art.servers.ServerException;
import art.servers.Shared;
import art.servers.sosserver.controller.ControllerSos;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Control class for Musatel SOS
 */
public class ControllerSos_Musatel extends ControllerSos {

    /**
     * Controller name.
     */
    private String name = null;

    /**
     * Indicates if the controller was already initialised.
     */
    private boolean initialised = false;

    /**
     * Mutex for synchronising threads.
     */
    private Mutex mutex = new Mutex();

    /**
     * Sender object.
     */
    protected ControllerSos_MusatelSender sender = null;

    /**
     * Receiver object.
     */
    protected ControllerSos_MusatelReceiver receiver = null;







    /**
     * SOS priority, -1 when no priority is set.
     */
    private int priority = -1;






    /**
     * Constructor.
     *
     * @param sos Sos device.
     */
    public ControllerSos_Musatel(Sos sos) {

        // The superclass is built first, then the same device is stored in the device field, so
        // the later lines in this constructor can read and patch its status and alarms.
        super(sos);

        // Save parameters
        this.device = sos;

        // Init other parameters
        this.name = Shared.getMessage("Controller sos") + " " + sos.toString();
        // The composed name is given to the thread and is also the source label in the Starting
        // and Finishing traces written by run.
        this.setName(name);
        // Init sender
        this.sender = new ControllerSos_MusatelSender(this);
        // Init receiver
        this.receiver = new ControllerSos_MusatelReceiver(this);
        // Make sure there is some initial status
        if (this.device.getDeviceStatus() == null) {
            // A missing status is replaced with a fresh SosStatus whose musatel part already
            // exists, so update and openAudio can read getDeviceStatus().musatel straight away.
            // update still re-checks musatel for null, because a status installed later may lack
            // it.
            SosStatus status = new SosStatus();
            status.musatel = new SosStatusMusatel();
            this.device.status = status;
        }
        // Make sure there are some initial alarms
        if (this.device.getDeviceAlarms().musatel == null) {
            // Only the musatel part of the alarms is filled in; the alarms object itself is read
            // without a null check, so it must already exist here.
            this.device.getDeviceAlarms().musatel = new SosAlarmsMusatel();
        }

    }

    /**
     * The code executed in this thread consists on an infinite loop that checks
     * devices status at defined intervals.
     */
    @Override
    public void run() {
        // The first poll is delayed by a random whole number of seconds from 0 to 9, because
        // nextInt(10) never returns 10. This staggers controllers started at the same time. A draw
        // of 0 skips the sleep entirely.
        Shared.traceInformation(this.name, Shared.getMessage("Starting"));
        try {
            Random random = new Random();
            int timetowait = random.nextInt(10);
            if (timetowait > 0) {
                Thread.sleep(timetowait * 1000);
            }
        } catch (Exception ex) {
            // Thread.sleep clears the interrupted flag when it throws. Setting the flag again
            // makes the isInterrupted test below end the loop before any poll runs.
            interrupt(); // keeps the stop asked for
        }
        // Each pass is one poll followed by a sleep for whatever is left of the period. Only an
        // interrupt ends the loop.
        while (!isInterrupted()) {
            long timestamp = System.currentTimeMillis();
            // While the server is disabled no order is sent, but the loop still sleeps a full
            // period, so polling resumes on the next pass once the server is enabled again.
            if (Shared.isServerEnabled()) {
                this.update();
            }
            // polling is in seconds and is read again on every pass, so a changed polling value
            // takes effect from the next cycle. For example, polling 5 gives a period of 5000 ms.
            long period = device.getDeviceInformation().polling * 1000;
            // The time the poll took is subtracted from the period. With a 5000 ms period and an
            // update taking 1200 ms, the wait is 3800 ms.
            long timetowait = period - (System.currentTimeMillis() - timestamp);
            // Caps the wait at one period. If the clock moves backwards during update, the elapsed
            // time is negative, which would otherwise give a wait longer than the period.
            timetowait = Math.min(timetowait, period);
            try {
                // When update took longer than the period the wait is zero or negative, so the
                // next poll starts at once.
                if (timetowait > 0) {
                    Thread.sleep(timetowait);
                }
            } catch (Exception ex) {
                // As with the start delay, the flag is set again because sleep cleared it, so the
                // loop condition sees the stop request.
                interrupt(); // keeps the stop asked for
            }
        }
        Shared.traceInformation(this.name, Shared.getMessage("Finishing"));
    }

    /**
     * Flag device as offline.
     *
     * @param clone Copy of the device.
     */
    private void offline(Sos clone) throws Exception {
        // Status 7 is the value written for an unreachable device; online writes 1.
        clone.getDeviceStatus().status = 7;
        // The offline timestamp already stored is kept across polls, so the alarm shows when the
        // device first stopped answering. A value of zero or less means the alarm is not set, so
        // the current time is used instead. For example, an alarm first set at T keeps T on every
        // later failed poll.
        long tsOffline = clone.getAlarm("alarm_offline");
        if (tsOffline <= 0) {
            tsOffline = System.currentTimeMillis();
        }
        // Every other alarm is removed, leaving only the offline alarm with the timestamp worked
        // out above.
        clone.alarms.clear();
        clone.setAlarm("alarm_offline", tsOffline);
        // The original device and the edited clone are both passed to the model, which applies the
        // new status and alarms.
        Shared.model.updateDevice(this.device, clone);
    }

    /**
     * Flag the device as online.
     *
     * @param clone Copy of the device.
     */
    public void online(Sos clone) throws Exception {
        // Only the offline and invalid alarms are cleared; any other alarm on the clone stays as
        // it was.
        clone.getDeviceStatus().status = 1;
        clone.setAlarm("alarm_offline", false);
        clone.setAlarm("alarm_invalid", false);
        Shared.model.updateDevice(this.device, clone);
    }

    /**
     * Update device.
     */
    private void update() {

        try {

            // This reads the live device, not a copy, so creating the musatel status below changes
            // the shared object directly.
            Sos sos = (Sos) this.getDevice();

            // Create status object if needed
            if (sos.getDeviceStatus().musatel == null) {
                sos.getDeviceStatus().musatel = new SosStatusMusatel();
            }

            // Check if there is an active dialog.

            if (sos.getDeviceStatus().musatel.state == 3) {

                // If there is an active dialog no status data is obtained
                // except for the dialog itself until it ends.

                SosStatusMusatelConnection connection =
                        sos.getDeviceStatus().musatel.currentConnection;
                // While state is 3, each poll repeats the audio-on order with the stored
                // connection's address and audio port, and no maintenance test is sent. The online
                // and offline flags are therefore left untouched in this branch. A null connection
                // means nothing is sent at all for that cycle.
                if (connection != null) {
                    this.sender.ORD_FON_ON(
                            connection.address,
                            connection.audioPort
                    );

                }

            }
            else {

                // Clone device
                Sos clone = (Sos) Serialization.clone(this.getDevice());

                // Obtain status
                try {

                    // The maintenance test also serves as the reachability probe. Any exception
                    // from it, whatever the cause, leads to the offline branch.
                    this.sender.ORD_TST_MAN();
                    // Device answered, flag device as online
                    this.online(clone);

                }
                catch (Exception ex) {

                    // Communication error, flag device as offline
                    this.offline(clone);

                }

            }

        }
        catch (Exception ex) {
            // Do nothing
        }

    }

    /**
     * Send commands to device.
     *
     * @param parameters Request parameters.
     * @return Actions added.
     * @throws ServerException
     * @throws SerializationException
     * @throws Exception
     */
    @Override
    public DeviceAction[] sendCommands(InteropParameters parameters) throws
            ServerException,
            SerializationException,
            Exception {
        // Any exception thrown inside update, including one from clone, online or offline, is
        // swallowed by update's own catch, so a failed cycle leaves the device unchanged and
        // polling goes on. In sendCommands below, by contrast, the catch simply rethrows.
        try {

            // Create list for actions
            List<DeviceAction> result = new ArrayList<DeviceAction>();

            // Obtain commands
            SosCommands sosCommands =
                    (SosCommands) parameters.getBodyContentValue(SosCommands.class);

            // Speaker volume

            if (sosCommands.musatel.speakerVolume >= 0) {
                // Each requested field is copied into its own new SosCommands holding only that
                // field, so each recorded action shows a single command. Requests are handled in
                // the fixed order of this method and each adds one action. For example, a body
                // with speakerVolume 3 and endCall 1 yields two actions, volume first. A negative
                // volume means the volume was not requested, while 0 is sent.
                SosCommands command = new SosCommands();
                command.musatel = new SosCommandsMusatel();
                command.musatel.speakerVolume = sosCommands.musatel.speakerVolume;
                result.add(
                        this.setSpeakerVolume(
                                parameters,
                                command
                        )
                );
            }

            // Call

            if (sosCommands.musatel.call != null) {
                // A non-null call object alone starts a call; openAudio reads its priority,
                // address and port.
                SosCommands command = new SosCommands();
                command.musatel = new SosCommandsMusatel();
                command.musatel.call = sosCommands.musatel.call;
                result.add(
                        this.openAudio(
                                parameters,
                                command
                        )
                );
            }

            // End call

            if (sosCommands.musatel.endCall == 1) {
                // endCall, pauseCall, resumeCall, maintenanceTest and reset are acted on only when
                // equal to 1; any other value adds no action.
                SosCommands command = new SosCommands();
                command.musatel = new SosCommandsMusatel();
                command.musatel.endCall = sosCommands.musatel.endCall;
                result.add(
                        this.closeAudio(
                                parameters,
                                command
                        )
                );
            }

            // Pause call

            if (sosCommands.musatel.pauseCall == 1) {
                SosCommands command = new SosCommands();
                command.musatel = new SosCommandsMusatel();
                command.musatel.pauseCall = sosCommands.musatel.pauseCall;
                result.add(
                        this.pauseAudio(
                                parameters,
                                command
                        )
                );
            }

            // Resume call

            if (sosCommands.musatel.resumeCall == 1) {
                SosCommands command = new SosCommands();
                command.musatel = new SosCommandsMusatel();
                command.musatel.resumeCall = sosCommands.musatel.resumeCall;
                // The call object is copied as well, because resumeAudio takes the audio address
                // and port from command.musatel.call.
                command.musatel.call = sosCommands.musatel.call;
                result.add(
                        this.resumeAudio(
                                parameters,
                                command
                        )
                );
            }

            // Maintenance test

            if (sosCommands.musatel.maintenanceTest == 1) {
                SosCommands command = new SosCommands();
                command.musatel = new SosCommandsMusatel();
                command.musatel.maintenanceTest = sosCommands.musatel.maintenanceTest;
                result.add(
                        this.doMaintenanceTest(
                                parameters,
                                command
                        )
                );
            }

            // Audio test

            if (sosCommands.musatel.audioTest != null) {
                SosCommands command = new SosCommands();
                command.musatel = new SosCommandsMusatel();
                command.musatel.audioTest = sosCommands.musatel.audioTest;
                // Audio test type 1 starts the test and type 0 ends it; any other type adds no
                // action to the result.
                if (command.musatel.audioTest.type == 1) {
                    result.add(
                            this.startAudioTest(
                                    parameters,
                                    command
                            )
                    );
                }
                else if (command.musatel.audioTest.type == 0) {
                    result.add(
                            this.endAudioTest(
                                    parameters,
                                    command
                            )
                    );
                }
            }

            // Messages test

            if (sosCommands.musatel.messagesTest != null) {
                SosCommands command = new SosCommands();
                command.musatel = new SosCommandsMusatel();
                command.musatel.messagesTest = sosCommands.musatel.messagesTest;
                // A messages test starts only for types MEM_FUE_SER and MEM_LLA_ESP and ends for
                // type 0; any other type is ignored.
                if (command.musatel.messagesTest.type == MusatelProtocol.MEM_FUE_SER ||
                        command.musatel.messagesTest.type == MusatelProtocol.MEM_LLA_ESP) {
                    result.add(
                            this.startMessagesTest(
                                    parameters,
                                    command
                            )
                    );
                }
                else if (command.musatel.messagesTest.type == 0) {
                    result.add(
                            this.endMessagesTest(
                                    parameters,
                                    command
                            )
                    );
                }
            }

            // Tone test

            if (sosCommands.musatel.toneTest != null) {
                SosCommands command = new SosCommands();
                command.musatel = new SosCommandsMusatel();
                command.musatel.toneTest = sosCommands.musatel.toneTest;
                // A tone test starts only for types T_LLA and T_COM and ends for type 0; any other
                // type is ignored.
                if (command.musatel.toneTest.type == MusatelProtocol.T_LLA ||
                        command.musatel.toneTest.type == MusatelProtocol.T_COM) {
                    result.add(
                            this.startToneTest(
                                    parameters,
                                    command
                            )
                    );
                }
                else if (command.musatel.toneTest.type == 0) {
                    result.add(
                            this.endToneTest(
                                    parameters,
                                    command
                            )
                    );
                }
            }

            // Reset

            if (sosCommands.musatel.reset == 1) {
                SosCommands command = new SosCommands();
                command.musatel = new SosCommandsMusatel();
                command.musatel.reset = sosCommands.musatel.reset;
                result.add(
                        this.reset(
                                parameters,
                                command
                        )
                );
            }

            // Return result
            return result.toArray(new DeviceAction[result.size()]);

        }
        catch (Exception ex) {
            // The exception is rethrown unchanged. The per-command methods catch their own send
            // failures, so exceptions here come from reading the body or from building commands.
            throw ex;
        }

    }

    /**
     * Start audio test.
     *
     * @param parameters Request parameters.
     * @param command    Command parameters.
     * @return Action.
     */
    private DeviceAction startAudioTest(InteropParameters parameters,
                                        SosCommands command) {

        // All the per-command methods follow the same pattern. The action is built and named in
        // the request's language before the order is sent. Result 1 is set when the send returns,
        // and result 2 with the exception message when it throws. In both cases the action is
        // added to the model and returned, so a failed send becomes a recorded action rather than
        // an exception.
        String language = (String) parameters.getParameterValue("language");
        DeviceAction action = new DeviceAction(
                this.device,
                parameters,
                command
        );
        action.actionName = Shared.getMessage(
                language,
                "Start audio test"
        );

        try {

            // The test audio is directed to the IP and port given in the request.
            this.sender.ORD_TST_FON(
                    command.musatel.audioTest.audioDestinationIp,
                    command.musatel.audioTest.audioDestinationPort
            );
            DeviceActionResult actionResult = new DeviceActionResult(
                    (byte) 1
            );
            action.setResult(actionResult);
            Shared.model.addAction(action);
            // Return action
            return action;

        }
        catch (Exception ex) {
            DeviceActionResult actionResult = new DeviceActionResult(
                    (byte) 2,
                    ex.getMessage()
            );
            action.setResult(actionResult);
            Shared.model.addAction(action);
            return action;
        }

    }

    /**
     * End audio test.
     *
     * @param parameters Request parameters.
     * @param command    Command parameters.
     * @return Action.
     */
    private DeviceAction endAudioTest(InteropParameters parameters,
                                      SosCommands command) {

        String language = (String) parameters.getParameterValue("language");
        DeviceAction action = new DeviceAction(
                this.device,
                parameters,
                command
        );
        action.actionName = Shared.getMessage(
                language,
                "Stop audio test"
        );

        try {

            // Ending an audio test sends the same audio-off order used by closeAudio, pauseAudio
            // and reset.
            this.sender.ORD_FON_OFF();
            DeviceActionResult actionResult = new DeviceActionResult(
                    (byte) 1
            );
            action.setResult(actionResult);
            Shared.model.addAction(action);
            // Return action
            return action;

        }
        catch (Exception ex) {
            DeviceActionResult actionResult = new DeviceActionResult(
                    (byte) 2,
                    ex.getMessage()
            );
            action.setResult(actionResult);
            Shared.model.addAction(action);
            return action;
        }

    }

    /**
     * Start audio call.
     *
     * @param parameters Request parameters.
     * @param command    Command parameters.
     * @return Action.
     */
    private DeviceAction openAudio(InteropParameters parameters,
                                   SosCommands command) {

        String language = (String) parameters.getParameterValue("language");
        // The requesting user and computer are passed on with the audio-on order.
        String username = (String) parameters.getParameterValue("username");
        String computer = (String) parameters.getParameterValue("computer");
        DeviceAction action = new DeviceAction(
                this.device,
                parameters,
                command
        );
        action.actionName = Shared.getMessage(
                language,
                "Start call"
        );

        // sendCommands only calls this method with a non-null call, so its priority can be read
        // before the try.
        int commandPriority = command.musatel.call.priority;

        try {

            // With no current connection the current priority stays -1, so any new call is
            // accepted.
            int currentPriority = -1;

            if(device.getDeviceStatus().musatel.currentConnection != null){
              currentPriority = device.getDeviceStatus().musatel.currentConnection.priority;
            }

            // A call is refused only when its priority is 0 or more and lower than the current
            // connection's priority. For example, with a current priority of 5, a request at 3 is
            // refused, a request at 5 or 7 goes ahead, and a request at -1 is never refused. The
            // refusal is recorded as a result-2 action without sending anything.
            if(commandPriority>= 0 && commandPriority < currentPriority){

                DeviceActionResult actionResult = new DeviceActionResult(
                        (byte) 2,
                        Shared.getMessage("Insufficient priority")
                );
                action.setResult(actionResult);
                Shared.model.addAction(action);
                return action;
            }

            if(device.getDeviceStatus().musatel.currentConnection != null){
                // An existing connection is closed first, so the new call replaces it rather than
                // running alongside it.
                this.sender.ORD_FON_OFF();
            }

            // The request's own priority goes out with the order.
            this.sender.ORD_FON_ON(
                    username,
                    computer,
                    command.musatel.call.audioDestinationIp,
                    command.musatel.call.audioDestinationPort,
                    commandPriority
            );
            DeviceActionResult actionResult = new DeviceActionResult(
                    (byte) 1
            );
            action.setResult(actionResult);
            Shared.model.addAction(action);
            // Return action
            return action;

        }
        catch (Exception ex) {
            DeviceActionResult actionResult = new DeviceActionResult(
                    (byte) 2,
                    ex.getMessage()
            );
            action.setResult(actionResult);
            Shared.model.addAction(action);
            return action;
        }

    }

    /**
     * Stop audio call.
     *
     * @param parameters Request parameters.
     * @param command    Command parameters.
     * @return Action.
     */
    private DeviceAction closeAudio(InteropParameters parameters,
                                    SosCommands command) {

        String language = (String) parameters.getParameterValue("language");
        DeviceAction action = new DeviceAction(
                this.device,
                parameters,
                command
        );
        action.actionName = Shared.getMessage(
                language,
                "End call"
        );

        try {

            // No check of the current connection is made; the audio-off order is sent whatever the
            // state.
            this.sender.ORD_FON_OFF();
            DeviceActionResult actionResult = new DeviceActionResult(
                    (byte) 1
            );
            action.setResult(actionResult);
            Shared.model.addAction(action);
            // Return action
            return action;

        }
        catch (Exception ex) {
            DeviceActionResult actionResult = new DeviceActionResult(
                    (byte) 2,
                    ex.getMessage()
            );
            action.setResult(actionResult);
            Shared.model.addAction(action);
            return action;
        }

    }

    /**
     * Pause audio call.
     *
     * @param parameters Request parameters.
     * @param command    Command parameters.
     * @return Action.
     */
    private DeviceAction pauseAudio(InteropParameters parameters,
                                    SosCommands command) {

        String language = (String) parameters.getParameterValue("language");
        DeviceAction action = new DeviceAction(
                this.device,
                parameters,
                command
        );
        action.actionName = Shared.getMessage(
                language,
                "Pause call"
        );

        try {

            // Pausing sends the same audio-off order as ending a call. The only difference in this
            // method is the action name.
            this.sender.ORD_FON_OFF();
            DeviceActionResult actionResult = new DeviceActionResult(
                    (byte) 1
            );
            action.setResult(actionResult);
            Shared.model.addAction(action);
            // Return action
            return action;

        }
        catch (Exception ex) {
            DeviceActionResult actionResult = new DeviceActionResult(
                    (byte) 2,
                    ex.getMessage()
            );
            action.setResult(actionResult);
            Shared.model.addAction(action);
            return action;
        }

    }

    /**
     * Resume audio call.
     *
     * @param parameters Request parameters.
     * @param command    Command parameters.
     * @return Action.
     */
    private DeviceAction resumeAudio(InteropParameters parameters,
                                     SosCommands command) {

        String language = (String) parameters.getParameterValue("language");
        String username = (String) parameters.getParameterValue("username");
        String computer = (String) parameters.getParameterValue("computer");
        DeviceAction action = new DeviceAction(
                this.device,
                parameters,
                command
        );
        action.actionName = Shared.getMessage(
                language,
                "Resume call"
        );

        try {

            // The priority sent here is the field set through setSosPriority, which is -1 until
            // that is called; it is not read from the request. The address and port come from the
            // call object that sendCommands copied in.
            this.sender.ORD_FON_ON(
                    username,
                    computer,
                    command.musatel.call.audioDestinationIp,
                    command.musatel.call.audioDestinationPort,
                priority
            );
            DeviceActionResult actionResult = new DeviceActionResult(
                    (byte) 1
            );
            action.setResult(actionResult);
            Shared.model.addAction(action);
            // Return action
            return action;

        }
        catch (Exception ex) {
            DeviceActionResult actionResult = new DeviceActionResult(
                    (byte) 2,
                    ex.getMessage()
            );
            action.setResult(actionResult);
            Shared.model.addAction(action);
            return action;
        }

    }

    /**
     * Execute maintenance test.
     *
     * @param parameters Request parameters.
     * @param command    Command parameters.
     * @return Action.
     */
    private DeviceAction doMaintenanceTest(InteropParameters parameters,
                                           SosCommands command) {

        String language = (String) parameters.getParameterValue("language");
        DeviceAction action = new DeviceAction(
                this.device,
                parameters,
                command
        );
        action.actionName = Shared.getMessage(
                language,
                "Maintenance test"
        );

        try {

            // This is the same order update sends as its reachability probe. Here a failure only
            // produces a result-2 action and does not change the online or offline status.
            this.sender.ORD_TST_MAN();
            DeviceActionResult actionResult = new DeviceActionResult((byte) 1);
            action.setResult(actionResult);
            Shared.model.addAction(action);
            // Return action
            return action;

        }
        catch (Exception ex) {
            DeviceActionResult actionResult = new DeviceActionResult((byte) 2, ex.getMessage());
            action.setResult(actionResult);
            Shared.model.addAction(action);
            return action;
        }

    }

    /**
     * Start message test.
     *
     * @param parameters Request parameters.
     * @param command    Command parameters.
     * @return Action.
     */
    private DeviceAction startMessagesTest(InteropParameters parameters,
                                           SosCommands command) {

        String language = (String) parameters.getParameterValue("language");
        String username = (String) parameters.getParameterValue("username");
        String computer = (String) parameters.getParameterValue("computer");
        DeviceAction action = new DeviceAction(
                this.device,
                parameters,
                command
        );
        // Types other than MEM_FUE_SER and MEM_LLA_ESP leave the action name unset; sendCommands
        // only calls this method for those two types.
        if (command.musatel.messagesTest.type == MusatelProtocol.MEM_FUE_SER) {
            // Both tests are checked independently; since a type matches at most one constant, at
            // most one name is set.
            action.actionName = Shared.getMessage(
                    language,
                    "Out of service message test"
            );
        }
        if (command.musatel.messagesTest.type == MusatelProtocol.MEM_LLA_ESP) {
            action.actionName = Shared.getMessage(
                    language,
                    "Received call message test"
            );
        }

        try {

            // The message test type is passed through as the selector of which message the device
            // plays toward the given address and port.
            this.sender.ORD_VOZ_ON(
                    username,
                    computer,
                    command.musatel.messagesTest.audioDestinationIp,
                    command.musatel.messagesTest.audioDestinationPort,
                    command.musatel.messagesTest.type
            );
            DeviceActionResult actionResult = new DeviceActionResult(
                    (byte) 1
            );
            action.setResult(actionResult);
            Shared.model.addAction(action);
            // Return action
            return action;

        }
        catch (Exception ex) {
            DeviceActionResult actionResult = new DeviceActionResult(
                    (byte) 2,
                    ex.getMessage()
            );
            action.setResult(actionResult);
            Shared.model.addAction(action);
            return action;
        }

    }

    /**
     * Finish message test.
     *
     * @param parameters Request parameters.
     * @param command    Command parameters.
     * @return Action.
     */
    private DeviceAction endMessagesTest(InteropParameters parameters,
                                         SosCommands command) {

        String language = (String) parameters.getParameterValue("language");
        DeviceAction action = new DeviceAction(
                this.device,
                parameters,
                command
        );
        action.actionName = Shared.getMessage(
                language,
                "Stop message test"
        );

        try {

            // No message type is needed to stop; the voice-off order carries no arguments.
            this.sender.ORD_VOZ_OFF();
            DeviceActionResult actionResult = new DeviceActionResult(
                    (byte) 1
            );
            action.setResult(actionResult);
            Shared.model.addAction(action);
            // Return action
            return action;

        }
        catch (Exception ex) {
            DeviceActionResult actionResult = new DeviceActionResult(
                    (byte) 2,
                    ex.getMessage()
            );
            action.setResult(actionResult);
            Shared.model.addAction(action);
            return action;
        }

    }

    /**
     * Start tone test.
     *
     * @param parameters Request parameters.
     * @param command    Command parameters.
     * @return Action.
     */
    private DeviceAction startToneTest(InteropParameters parameters,
                                       SosCommands command) {

        String language = (String) parameters.getParameterValue("language");
        DeviceAction action = new DeviceAction(
                this.device,
                parameters,
                command
        );
        // Types other than T_LLA and T_COM leave the action name unset; sendCommands only calls
        // this method for those two types.
        if (command.musatel.toneTest.type == MusatelProtocol.T_LLA) {
            action.actionName = Shared.getMessage(
                    language,
                    "Call tone test"
            );
        }
        if (command.musatel.toneTest.type == MusatelProtocol.T_COM) {
            action.actionName = Shared.getMessage(
                    language,
                    "Busy tone test"
            );
        }

        try {

            // As with messages, the tone type is passed through to choose which tone is played to
            // the given destination.
            this.sender.ORD_TON_ON(
                    command.musatel.toneTest.audioDestinationIp,
                    command.musatel.toneTest.audioDestinationPort,
                    command.musatel.toneTest.type
            );
            DeviceActionResult actionResult = new DeviceActionResult(
                    (byte) 1
            );
            action.setResult(actionResult);
            Shared.model.addAction(action);
            // Return action
            return action;

        }
        catch (Exception ex) {
            DeviceActionResult actionResult = new DeviceActionResult(
                    (byte) 2,
                    ex.getMessage()
            );
            action.setResult(actionResult);
            Shared.model.addAction(action);
            return action;
        }

    }

    /**
     * Finish tone test.
     *
     * @param parameters Request parameters.
     * @param command    Command parameters.
     * @return Action.
     */
    private DeviceAction endToneTest(InteropParameters parameters,
                                     SosCommands command) {

        String language = (String) parameters.getParameterValue("language");
        DeviceAction action = new DeviceAction(
                this.device,
                parameters,
                command
        );
        action.actionName = Shared.getMessage(
                language,
                "Stop tone test"
        );

        try {

            // Stopping a tone test sends the tone-off order with no arguments, whichever tone was
            // started.
            this.sender.ORD_TON_OFF();
            DeviceActionResult actionResult = new DeviceActionResult(
                    (byte) 1
            );
            action.setResult(actionResult);
            Shared.model.addAction(action);
            // Return action
            return action;

        }
        catch (Exception ex) {
            DeviceActionResult actionResult = new DeviceActionResult(
                    (byte) 2,
                    ex.getMessage()
            );
            action.setResult(actionResult);
            Shared.model.addAction(action);
            return action;
        }

    }

    /**
     * Set speaker volume.
     *
     * @param parameters Request parameters.
     * @param command    Command parameters.
     * @return Action.
     */
    private DeviceAction setSpeakerVolume(InteropParameters parameters,
                                          SosCommands command) {

        String language = (String) parameters.getParameterValue("language");
        DeviceAction action = new DeviceAction(
                this.device,
                parameters,
                command
        );
        action.actionName = Shared.getMessage(
                language,
                "Change speaker volume"
        );

        try {

            // The volume is sent as given. Only the caller's check that it is 0 or more applies;
            // there is no upper bound here.
            this.sender.ORD_ADJ_VOL(command.musatel.speakerVolume);
            DeviceActionResult actionResult = new DeviceActionResult(
                    (byte) 1
            );
            action.setResult(actionResult);
            Shared.model.addAction(action);
            // Return action
            return action;

        }
        catch (Exception ex) {
            DeviceActionResult actionResult = new DeviceActionResult(
                    (byte) 2,
                    ex.getMessage()
            );
            action.setResult(actionResult);
            Shared.model.addAction(action);
            return action;
        }

    }

    /**
     * Reset.
     *
     * @param parameters Request parameters.
     * @param command    Command parameters.
     * @return Action.
     */
    private DeviceAction reset(InteropParameters parameters,
                               SosCommands command) {

        String language = (String) parameters.getParameterValue("language");
        DeviceAction action = new DeviceAction(
                this.device,
                parameters,
                command
        );
        action.actionName = Shared.getMessage(
                language,
                "Reset"
        );

        try {

            // A reset request results in the audio-off order, the same one used to end a call.
            this.sender.ORD_FON_OFF();
            DeviceActionResult actionResult = new DeviceActionResult(
                    (byte) 1
            );
            action.setResult(actionResult);
            Shared.model.addAction(action);
            // Return action
            return action;

        }
        catch (Exception ex) {
            DeviceActionResult actionResult = new DeviceActionResult(
                    (byte) 2,
                    ex.getMessage()
            );
            action.setResult(actionResult);
            Shared.model.addAction(action);
            return action;
        }

    }






    /**
     * Set SOS priority.
     *
     * @param priority SOS priority, -1 when no priority is set.
     */
    public void setSosPriority(int priority){

        // The stored value is read by each later resumeAudio call until it is set again.
        this.priority = priority;
    }
}
