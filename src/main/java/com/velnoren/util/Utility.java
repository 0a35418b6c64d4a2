/*
 * Provides static helpers for a JavaFX program: null-safe string and equality checks, blocking
 * alert dialogs, plain-text log files, hex and little-endian byte conversion, and Java
 * serialization to the temporary directory. The log helpers share a LogHandle. logOpen creates the
 * file and its writer, logWrite and logWriteException append flushed lines, logClose writes a last
 * line and closes, and logViewer opens the file. Those last four do nothing useful with a null
 * handle, which is what logOpen returns when the open fails. The dialog methods call showAndWait,
 * so they block and must run on the JavaFX application thread. storeObject and getObject build the
 * same path from a name, so an object is read back under the name it was stored with.
 */
package com.velnoren.util;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.UserPrincipal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Optional;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.util.Callback;

public class Utility {
    private Utility() {
    }
    
    /**
     * True for null, empty, or text made only of characters that trim removes (code points up to
     * U+0020), such as " \t".
     */
    public static boolean isNullOrWhiteSpace(String s) {
        return s == null || (s.trim().length() == 0);
    }
    
    /**
     * Two nulls count as equal and a null never equals a non-null; otherwise v1.equals(v2)
     * decides.
     */
    public static boolean isEqual(Object v1, Object v2) {
        return (v1 == null) ? v2 == null : v1.equals(v2);
    }

    public static void infoBox(String infoMessage, String titleBar) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION, infoMessage);
        alert.setHeaderText(titleBar);
        alert.showAndWait();
    }
    
    public static void infoBoxError(String infoMessage) {
        Alert alert = new Alert(Alert.AlertType.ERROR, infoMessage);
        alert.showAndWait();
    }

    /**
     * Returns true only for YES; NO, CANCEL and closing the dialog all give false, so callers
     * cannot tell NO from CANCEL here.
     */
    public static boolean infoBoxYesNoCancel(String infoMessage, String titleBar) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, infoMessage, ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
        alert.setHeaderText(titleBar);
        Optional<ButtonType> result = alert.showAndWait();
        return (result.isPresent() && result.get() == ButtonType.YES);
    }

    public static ButtonType infoBoxYesNoCancelWithResult(String infoMessage, String titleBar) {
        // This default is kept when showAndWait yields an empty Optional, so the result is never
        // null.
        ButtonType buttonType = ButtonType.CANCEL;
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, infoMessage, ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
        alert.setHeaderText(titleBar);
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent()) {
            buttonType = result.get();
        }
        return buttonType;
    }

    /**
     * Builds, but does not show, an alert whose details toggle is replaced by a checkbox; each
     * click passes the checkbox's new selected state to optOutAction.
     */
    public static Alert createAlertWithOptOut(Alert.AlertType type, String title, String headerText,
            String message, String optOutMessage, Callback<Boolean, Void> optOutAction,
            ButtonType... buttonTypes) {
        Alert alert = new Alert(type);
        // Need to force the alert to layout in order to grab the graphic,
        // as we are replacing the dialog pane with a custom pane
        alert.getDialogPane().applyCss();
        Node graphic = alert.getDialogPane().getGraphic();
        // Create a new dialog pane that has a checkbox instead of the hide/show details button
        // Use the supplied callback for the action of the checkbox
        alert.setDialogPane(new DialogPane() {
            @Override
            protected Node createDetailsButton() {
                CheckBox optOut = new CheckBox();
                optOut.setText(optOutMessage);
                optOut.setOnAction(e -> optOutAction.call(optOut.isSelected()));
                return optOut;
            }
        });
        // The replacement pane starts empty, so buttons and content are set here, after the swap.
        alert.getDialogPane().getButtonTypes().addAll(buttonTypes);
        alert.getDialogPane().setContentText(message);
        // Fool the dialog into thinking there is some expandable content
        // a Group won't take up any space if it has no children
        alert.getDialogPane().setExpandableContent(new Group());
        alert.getDialogPane().setExpanded(true);
        // Reset the dialog graphic using the default style
        alert.getDialogPane().setGraphic(graphic);
        alert.setTitle(title);
        alert.setHeaderText(headerText);
        return alert;
    }
    
    public static class LogHandle {
        private PrintWriter printWriter;
        private String filePath;
        private File file;
        
        public LogHandle(PrintWriter printWriter,
                         String filePath,
                         File file) {
            setPrintWriter(printWriter);
            setFilePath(filePath);
            setFile(file);
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public PrintWriter getPrintWriter() {
            return printWriter;
        }

        public void setPrintWriter(PrintWriter printWriter) {
            this.printWriter = printWriter;
        }

        public File getFile() {
            return file;
        }

        public void setFile(File file) {
            this.file = file;
        }
    }
    
    /**
     * The log is named fileName plus a yyyyMMddHHmmss stamp and .log, in a fixed folder under the
     * user's home; Calendar.MONTH counts from 0, hence the +1, so March (2) is written 03.
     */
    public static LogHandle logOpen(String fileName) {
        LogHandle logHandle = null;
        
        String homeDir = System.getProperty("user.home");
        
        Calendar calobj = Calendar.getInstance();
        String logFilePath = String.format("%s/EmersonLogs/%s%04d%02d%02d%02d%02d%02d.log", homeDir, fileName,
                                            calobj.get(Calendar.YEAR),
                                            calobj.get(Calendar.MONTH)+1,
                                            calobj.get(Calendar.DAY_OF_MONTH),
                                            calobj.get(Calendar.HOUR_OF_DAY),
                                            calobj.get(Calendar.MINUTE),
                                            calobj.get(Calendar.SECOND));
        
                                  
        File file = new File(logFilePath);
        // The folder must exist first, because PrintWriter creates only the file, not its
        // directories.
        file.getParentFile().mkdirs();
        
        try {
            PrintWriter printWriter = new PrintWriter(file);
            
            logHandle = new LogHandle(printWriter, logFilePath, file);
            
            Utility.logWrite(logHandle, true, false, "Log Opened");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return logHandle;
    }
    
    /**
     * The message goes through String.format, so a literal % in format must be doubled; the
     * optional prefix is [MM/dd/yyyy HH:mm:ss] with no space before the text.
     */
    public static void logWrite(LogHandle logHandle, boolean addTimeStamp, boolean copyToConsole, String format, Object... arguments) {
        if (logHandle != null) {
            String timeStamp = "";
            if (addTimeStamp) {
                DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                Calendar calobj = Calendar.getInstance();
                timeStamp = "["+df.format(calobj.getTime())+"]";    
            }
            String trace = timeStamp+String.format(format, arguments);
            if (copyToConsole) {
                System.out.println(trace);
            }
            PrintWriter printWriter = logHandle.getPrintWriter();
            printWriter.println(trace);
            // Flushing each line keeps the file complete on disk even if logClose is never
            // reached.
            printWriter.flush();
        }
    }
    
    public static void logWriteException(LogHandle logHandle, Exception ex, String format, Object... arguments) {
        // Convert exception to a string
        StringWriter errors = new StringWriter();
        ex.printStackTrace(new PrintWriter(errors));
        String message = String.format(format, arguments);
        // Always timestamped and echoed to the console; the assembled text is passed as the
        // argument of "%s" so percent signs in the stack trace are not read as format specifiers.
        logWrite(logHandle, true, true, "%s", ex.getMessage() + ": " + message + "\r\n" + errors.toString());        
    }
    
    public static void logClose(LogHandle logHandle) {
        if (logHandle != null) {
            Utility.logWrite(logHandle, true, false, "Log Closed");
            logHandle.getPrintWriter().close();
        }
    }
    
    public static void logViewer(LogHandle logHandle) {
        if (logHandle != null) {
            try {
                Desktop.getDesktop().open(logHandle.getFile());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Expects an even count of hex digits in either case, each pair giving one byte: "1F" gives (1
     * << 4) + 15 = 31; an odd length reads past the end and throws
     * StringIndexOutOfBoundsException.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                 + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }
    
    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();
    
    public static String bytesToHex(byte[] bytes) {
        return bytesToHex(bytes, 0, bytes.length);
    }
    
    /**
     * Each byte becomes two upper-case hex characters; the 0xFF mask stops sign extension, so
     * (byte) -1 gives v = 255 and "FF".
     */
    public static String bytesToHex(byte[] bytes, int indexStart, int length) {
        char[] hexChars = new char[length * 2];
        for ( int j = 0; j < length; j++ ) {
            int v = bytes[indexStart + j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    
    /**
     * Little-endian, with the byte at index as the low byte: {0x34, 0x12} gives 0x1234 = 4660.
     */
    public static short getShort(byte[] bytes, int index) {
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN)
                .put(bytes, index, 2).getShort(0);
    }
    
    public static int getUShort(byte[] bytes, int index) {
        // Masks the sign-extended short back to 0..65535, so {0xFF, 0xFF} gives -1 from getShort
        // and 65535 here.
        return getShort(bytes, index) & 0x0000FFFF;
    }
    
    /**
     * Same rule over four bytes: {0x01, 0x00, 0x00, 0x00} gives 1.
     */
    public static int getInt(byte[] bytes, int index) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                .put(bytes, index, 4).getInt(0);
    }
    
    public final static String JAVA_IO_TMPDIR = "java.io.tmpdir";

    /**
     * Overwrites any earlier file of that name; an object that cannot be serialized fails with an
     * IOException, which propagates.
     */
    public static void storeObject(String fileName, Object toStore) throws IOException {
        String tempDir = System.getProperty(JAVA_IO_TMPDIR);
        String fullPathName = tempDir + File.separator + fileName + ".ser";
        // The streams are closed also when the write fails.
        try (FileOutputStream fos= new FileOutputStream(fullPathName);
                ObjectOutputStream oos= new ObjectOutputStream(fos)) {
            oos.writeObject(toStore);
        }
    }
    
    /**
     * Returns null when the file is missing, belongs to another user, or cannot be read or
     * deserialized.
     */
    public static <T> T getObject(String fileName, java.lang.Class<T> toCast) {
        T result = null;
        try {
            String tempDir = System.getProperty(JAVA_IO_TMPDIR);
            String fullPathName = tempDir+File.separator+fileName+".ser";
            // An IOException from the ownership check, such as for a missing file, is caught below
            // and yields null.
            if (!isOwnedByCurrentUser(Paths.get(fullPathName))) {
                return null;
            }
            // The streams are closed also when the read fails.
            try (FileInputStream fis = new FileInputStream(fullPathName);
                    ObjectInputStream ois = new ObjectInputStream(fis)) {
                result = (T) ois.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
        }
        return result;
    }

    /**
     * The check applies only where the file system offers the POSIX view; elsewhere every file
     * counts as owned. The owner is compared with the principal looked up from the user.name
     * property.
     */
    private static boolean isOwnedByCurrentUser(Path path) throws IOException {
        if (!path.getFileSystem().supportedFileAttributeViews().contains("posix")) {
            return true;
        }
        UserPrincipal owner = Files.getOwner(path);
        UserPrincipal user = path.getFileSystem().getUserPrincipalLookupService()
                .lookupPrincipalByName(System.getProperty("user.name"));
        return owner.equals(user);
    }
    
    /**
     * Uses the path exactly as given, without the temp directory and .ser suffix that storeObject
     * adds.
     */
    public static void removeFile(String fileName) {
        new File(fileName).delete();
    }
}
