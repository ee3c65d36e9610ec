// Stand-in for the missing framework (art.library / art.servers base classes): written from its callers in this project.
package art.library.gui.flat;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import javax.swing.JOptionPane;

public class FlatDialog {

	/** Shows a message dialog (type 0 is an error), or prints it when there is no display. */
	public static void showDialog(Component parent, String title, String message, boolean modal, byte type) {
		if (GraphicsEnvironment.isHeadless()) {
			System.err.println(title + ": " + message);
			return;
		}
		JOptionPane.showMessageDialog(parent, message, title, type == 0 ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
	}
}
