package art.servers.sosserver.controller.musatel;

import java.util.StringTokenizer;

public class MusatelProtocol {

    /**
     * Code values are sent as one byte each, so every constant stays between 0x00 and 0xFF.
     * Confirmations (0x8x, 0x9x, 0xAx, 0xFx) are kept apart from orders (0x4x, 0x6x, 0xEx) so that
     * each reply can be matched to its order.
     */
    public static final int ACK_DEM_USE = 0x81; // Confirmación de DEM_USE
    public static final int ACK_DEM_SER = 0x82; // Confirmación de DEM_SER
    public static final int ACK_ENV_ALA = 0x83; // Confirmación de ENV_ALA
    public static final int ORD_FON_ON = 0x41; // Puesta en Servicio del Fonos.
    public static final int ORD_FON_OFF = 0x42; // Fuera de Servicio del Fonos.
    public static final int ORD_TON_ON = 0x43; // Posicionar en los Tonos la salida de locución. 
    public static final int ORD_TON_OFF = 0x44; // Posicionar en el Microfono la salida de locución. 
    public final static int ORD_TST_FON = 0x45; // Orden Test del Fono.
    public final static int ORD_TST_MAN = 0x46; // Orden Test Manual
    public final static int ORD_ESC_HOR = 0x47; // Escribe hora y fecha en el Interface de comunicaciones.
    public final static int ORD_ESC_IO = 0x48; // Escribir n bytes en una dirección del Interface de comunicaciones.
    public final static int ORD_LEC_IO = 0x49; // Leer n bytes en una dirección del Interface de comunicaciones.
    public final static int ORD_VOZ_ON = 0x4A; // Conectar FAS (Posicionar en la entrada de locución). 
    public final static int ORD_VOZ_OFF = 0x4B; // Desconectar FAS (Posicionar en la entrada universal).
    public final static int ORD_ADJ_VOL = 0x4C; // Fijar Volumen para el Multicanal. 
    public final static int ORD_POS_ATE = 0x4D; // Posicionar salida agendas Terminales E/M.
    public final static int DEM_USE = 0x21; // USE Solicita Envía Posición
    public final static int DEM_SER = 0x22; // DSE Demanda Servicio
    public final static int ENV_ALA = 0x23; // Envía Alarma USE> DSE.
    public final static int ACK_FON_ON = 0x84; // Puesta en Servicio de Fonos
    public final static int ACK_FON_OFF = 0x85; // Fuera de Servicio de Fonos.
    public final static int ACK_TON_ON = 0x86; // Posicionar en los Tonos la salida de locución.
    public final static int ACK_TON_OFF = 0x87; // Posicionar en el Microfono la salida de locución:
    public final static int RES_TST_FON = 0x88; // Resultado Test Fonos.
    public final static int RES_TST_MAN = 0x89; // Resultado Test Manual.
    public final static int ACK_ESC_HOR = 0x8A; // Recibo de escribir hora y fecha en el Interface de comunicaciones.
    public final static int ACK_ESC_IO = 0x8B; // Recibo de escribir n bytes en una dirección en el Interface de comunicaciones.
    public final static int ACK_LEC_IO = 0x8C; // devuelto @ de n bytes leidos de una dirección en el Interface de comunicaciones.
    public final static int ACK_VOZ_ON = 0x8D; // Conectar FAS (Posicionar en la entrada de locución).
    public final static int ACK_ADJ_VOL = 0x8E; // Confirmar volumen 
    public final static int P_MAS = 0x90; // Pulsación Microfono del Fono.
    public final static int P_ESC = 0x91; // Pulsación Escape del Fono.
    public final static int L_ESP = 0x51; // Lamparita de Espera Llamada del Fono.
    public final static int L_FON = 0x52; // Lamparita Fuera de Servicio del Fono.
    public final static int T_LLA = 0x53; // Tono de Llamada en el Fono.
    public final static int T_COM = 0x54; // Tono de Comunicación Fono en servicio.
    public final static int MEM_FUE_SER = 0x55; // Presencia en el Fono del mensaje de lámparas y tonos Fuera de Servicio.  
    public final static int MEM_LLA_ESP = 0x56; // Presencia en el Fono del mensaje de lámparas y tonos Llamada en Espera.
    public final static int TST_OK = 0x57; // Resultado Correcto del Test Fonos o Test Manual.
    public final static int TST_FAL = 0x58; // Resultado Incorrecto del Test Fonos o Test Manual.
    public static final int RES_POS_ATE = 0x0F; // Posiciona salida Agenda Terminales E/M.
    public static final int ORD_MOD_ON = 0x4E; // Ordenar modulador on, para el multicanal marca cyttron.
    public static final int ACK_MOD_ON = 0xA0; // Confirmación de modulador on
    public static final int ORD_MOD_OFF = 0x4F; // Ordenar modulador off, para el multicanal marca cyttron.
    public static final int ACK_MOD_OFF = 0xA1; // Confirmación de modulador off
    /**
     * Has the same comment as ORD_MOD_ON but a different code; its reply is ACK_REN_ON.
     */
    public static final int ORD_REN_ON = 0x60; // Ordenar modulador on, para el multicanal marca cyttron.
    public static final int ACK_VOZ_OFF = 0x92; // Desconectar FAS (Posicionar en la entrada universal).
    public static final int ACK_REN_ON = 0x93; // Confirmación de ORD_REN_ON
    public static final int ORD_ADJ_ATE = 0xE0; // Fijar Volumen para el Interfaz de Radio Enlace marca Abehsa
    public static final int ACK_ADJ_ATE = 0xF0; // Confirmar volumen 
    public static final int ORD_ADJ_ATS = 0xE1; // Fijar Volumen para el Interfaz de Radio Enlace marca Abehsa
    public static final int ACK_ADJ_ATS = 0xF1; // Confirmar volumen 
    public static final int ORD_POS_ATS = 0xE2; // Posicionar salida agendas Terminales S/M.
    public static final int RES_POS_ATS = 0xF2; // Posiciona salida Agenda Terminales S/M.
    public static final int ORD_CONF_PER = 0xE3;
    public static final int ACK_CONF_PER = 0xF3; // Confirmación de ORD_CONF_PER
    //  -------------------TSP--------------------------
    public final static int ORD_PARTICULAR = 0xC3; // Orden dirigida a interfaces particulares (TSP)
    public final static int ASIGNAR_CC = 0xB4;
    //  -------------------fin TSP---------------------
    public static final int NACK = 0x15;
    public static final int OTRO_CC_ASIGNADO = 0x10;



    /**
     * Genera un array byte con la direccion ip
     *
     * @param: ip, cadena de texto
     * @return: devuelve array de bytes con la ip
     */
    public static byte[] getIpArray(String ip) throws Exception {
        byte[] addr = new byte[4];

        // Needs at least four dot-separated parts; with fewer, nextToken throws
        // NoSuchElementException. Extra parts after the fourth are ignored. Empty parts are
        // skipped, so "10..1.2.3" reads as 10.1.2.3. A null ip throws NullPointerException.
        StringTokenizer strtok = new StringTokenizer(ip, ".");
        String octet0 = strtok.nextToken();
        String octet1 = strtok.nextToken();
        String octet2 = strtok.nextToken();
        String octet3 = strtok.nextToken();

        // Casting to byte keeps the low 8 bits, so 200 is stored as -56, which is the same wire
        // byte 0xC8. Values over 255 or below 0 wrap and are not rejected, and a non-numeric octet
        // throws NumberFormatException.
        addr[0] = (byte) Integer.parseInt(octet0);
        addr[1] = (byte) Integer.parseInt(octet1);
        addr[2] = (byte) Integer.parseInt(octet2);
        addr[3] = (byte) Integer.parseInt(octet3);
        return addr;
    }

    /**
     * Calcula el CRC 16 (polinomio 0x1021, valor inicial 0xFFFF) de los datos.
     */
    public static int CRC(byte[] data) {

        int crc = 0xFFFF;
        int polynomial = 0x1021;

        for (byte b : data) {
            for (int i = 0; i < 8; i++) {
                // Bits are taken most significant first, without reflection. The shift acts on the
                // sign-extended byte, but only bits 0 to 7 are read, so negative bytes give the
                // same bit as their unsigned value.
                boolean bit = ((b >> (7 - i) & 1) == 1);
                // The top CRC bit has to be read before the shift, because the shift moves it out
                // of the 16-bit window; it is then XORed with the data bit to decide whether the
                // polynomial is applied.
                boolean c15 = ((crc >> 15 & 1) == 1);
                crc <<= 1;
                if (c15 ^ bit) {
                    crc ^= polynomial;
                }
            }
        }
        // Bits above 16 build up because the shift above is done in a 32-bit int; this mask keeps
        // the low 16 bits, so the result is always 0 to 0xFFFF. An empty array returns the
        // initial 0xFFFF.
        crc &= 0xffff;
        return crc;
    }
}
