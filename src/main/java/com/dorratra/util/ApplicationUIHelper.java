package com.dorratra.util;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Helper routines for use with an application Graphical User Interface
 *  
 */
public class ApplicationUIHelper {

    /**
     * If <code>inGUIMode</code> is true then a window containing the contents of <code>msg</code> is displayed;
     * closing it or clicking its OK button exits the application.
     * <p>
     * In either mode the contents of <code>msg</code> are output to the console
     * <p>
     * If <code>inGUIMode</code> is false then <code>System.exit</code> is called
     * 
     * @param msg
     *            An array of Strings containing the messages to be output
     * @param inGUIMode
     *            true=application is running in GUI mode
     */
    public static void handleLaunchFailure(String[] msg, boolean inGUIMode) {
        // The window is shown before the console output, and exit happens only when its button or
        // close box is used, so in GUI mode this method returns normally.
        if (inGUIMode) {
            showDialog(msg);
        }
        ApplicationHelper.printToConsole(msg);
        // Exit status 1 marks the launch failure for the calling process.
        if (!inGUIMode) {
            System.exit(1);
        }
    }

    /**
     * Create an error window and show it
     * 
     * @param msg
     */
    private static void showDialog(String[] msg) {
        DialogFrame dialog = new DialogFrame(msg);
        dialog.setVisible(true);
    }

    static class DialogFrame extends Frame {

        private static final long serialVersionUID = -831288770640661754L;
        private Button fButton;
        private static int kRows = 15;
        private static int kColumns = 60;

        public DialogFrame(String[] msg) {
            super("Error");

            this.setLayout(new BorderLayout());
            TextArea text = new TextArea("", kRows, kColumns, TextArea.SCROLLBARS_VERTICAL_ONLY);
            text.setEditable(false);
            for (int i = 0; i < msg.length; i++) {
                text.append(msg[i]);
                // A blank line separates messages, with none after the last. For {"a","b"} the
                // text is "a\n\nb".
                if (i != (msg.length - 1))
                    text.append("\n\n");
            }
            this.add(text, "Center");
            fButton = new Button("Ok");

            Panel panel = new Panel(new FlowLayout());
            panel.add(fButton);
            this.add(panel, "South");

            // pack() must run first so that getSize() reports the real frame size for centering.
            this.pack();
            //center the dialog box on the screen

            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Dimension screenDimension = toolkit.getScreenSize();
            Dimension frameDimension = this.getSize();

            // Integer division happens before the widening to double. A 1920-wide screen and a
            // 601-wide frame give 960 - 300 = 660.
            double dx = screenDimension.width / 2 - frameDimension.width / 2;
            double dy = screenDimension.height / 2 - frameDimension.height / 2;
            this.setLocation((int) dx, (int) dy);
            //Dialog is complicated only because centering the box on the 
            //screen cannot be done until the pack() method
            //is called.

            this.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    // Both ways of dismissing the window end the JVM with status 1, whatever else
                    // is running.
                    DialogFrame.this.setVisible(false);
                    DialogFrame.this.dispose();
                    System.exit(1);
            }
            });

            fButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    DialogFrame.this.setVisible(false);
                    DialogFrame.this.dispose();
                    System.exit(1);
                }
            });
        }
    }
}
