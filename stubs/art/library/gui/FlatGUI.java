// Stand-in for the missing framework (art.library / art.servers base classes): written from its callers in this project.
package art.library.gui;

import javax.swing.UIManager;

public class FlatGUI {

	public static void initialise() {
		try {
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		} catch (Exception e) {
			// No look and feel (headless): the console is used instead
		}
	}
}
