/*
 * Holds the program's settings in one shared Properties object, with a separate map of per-key
 * defaults that the getters fall back on. Settings are loaded from, and saved to, the first usable
 * one of three files under the app's external files directory: the ini file, then the properties
 * file, then the XML file. Before either reading or writing, a missing file is first copied from
 * the app's bundled assets, so a bundled file counts as present. Saving changes only keys the file
 * already contains and keeps its layout, except for the XML file.
 */
package eu.quamera.baxi.properties;

import android.content.Context;

import eu.quamera.baxi.log.BaxiDebug;
import eu.quamera.baxi.util.Conversions;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Scanner;

/**
 * Methods for setting/getting properties and easy save/load to/from a properties-file
 */
public class BaxiPropertyHandler {
    // Property file names
    // -------------------
    private final String iniFile = "baxi.ini";
    /**
     * These names are also used as asset names. readProperties and writeProperties both try them
     * in the order ini, properties, xml.
     */
    private final String propertiesFile = "baxi.properties";
    private final String xmlFile = "baxi.xml";

    // Constants
    // ---------
    public static final String logFilePrefix                  = "LogFilePrefix";
    public static final String hostIpAddress                  = "HostIpAddress";
    public static final String vendorInfoExtended             = "VendorInfoExtended";
    public static final String baudRate                       = "BaudRate";
    public static final String hostPort                       = "HostPort";
    public static final String traceLevel                     = "TraceLevel";
    public static final String comPort                        = "ComPort";
    public static final String deviceString                   = "DeviceString";
    public static final String indicateEotTransaction         = "IndicateEotTransaction";
    public static final String cutterSupport                  = "CutterSupport";
    public static final String printerWidth                   = "PrinterWidth";
    public static final String displayWidth                   = "DisplayWidth";
    public static final String powerCycleCheck                = "PowerCycleCheck";
    public static final String tidSupervision                 = "TidSupervision";
    public static final String autoGetCustomerInfo            = "AutoGetCustomerInfo";
    public static final String terminalReady                  = "TerminalReady";
    public static final String useDisplayTextID               = "UseDisplayTextID";
    public static final String useExtendedLocalMode           = "UseExtendedLocalMode";
    public static final String serialDriver                   = "SerialDriver";
    public static final String useSplitDisplayText            = "UseSplitDisplayText";
    public static final String cardInfoAll                    = "CardInfoAll";
    public static final String socketListenerPort             = "SocketListenerPort";
    public static final String logAutoDeleteDays              = "LogAutoDeleteDays";
    public static final String mPosReceipt                    = "MPosReceipt";
    public static final String alwaysUseTotalAmountInExtendedLM= "AlwaysUseTotalAmountInExtendedLM";

    public static final String FIELD_NOT_SET = "-1"; // not set

    /**
     * Holds a fallback for each key constant above. The getters read it whenever a key is missing
     * from baxiProperties. It is never copied into baxiProperties, so saveFile never writes
     * defaults out.
     */
    private final Map<String, String> defaultValues = new HashMap<String, String>();

    // Private fields
    // --------------
    private Properties baxiProperties;

    /**
     * Private so that the only instance is the one built by PropertyHolder. It starts with no
     * loaded values.
     */
    private BaxiPropertyHandler() {
        baxiProperties = new Properties();

        // Default set to be used if no property file exists
        defaultValues.put(logFilePrefix, "baxilog");
        defaultValues.put(hostIpAddress, "203.0.113.10");
        defaultValues.put(vendorInfoExtended, "BBS;Retail;02.13.01;57807343803;");
        defaultValues.put(baudRate, "9600");
        defaultValues.put(hostPort, "9670");
        defaultValues.put(traceLevel, "4");
        defaultValues.put(comPort, "1");
        defaultValues.put(deviceString, "SAGEM MONETEL USB Telium");
        defaultValues.put(indicateEotTransaction, "1");
        defaultValues.put(cutterSupport, "0");
        defaultValues.put(printerWidth, "24");
        defaultValues.put(displayWidth, "20");
        defaultValues.put(powerCycleCheck, "0");
        defaultValues.put(tidSupervision, "0");
        defaultValues.put(autoGetCustomerInfo, "0");
        defaultValues.put(terminalReady, "0");
        defaultValues.put(useDisplayTextID, "1");
        defaultValues.put(useExtendedLocalMode, "1");
        defaultValues.put(serialDriver, "ingenico");
        defaultValues.put(useSplitDisplayText, "0");
        defaultValues.put(cardInfoAll, "0");
        defaultValues.put(socketListenerPort, "6001");
        defaultValues.put(logAutoDeleteDays, "7");
        defaultValues.put(mPosReceipt, "0");
        defaultValues.put(alwaysUseTotalAmountInExtendedLM, "0");
    }

    /**
     * Holder idiom: the JVM initializes this nested class, and so builds INSTANCE, once, on the
     * first getInstance call.
     */
    private static class PropertyHolder {
        private static final BaxiPropertyHandler INSTANCE = new BaxiPropertyHandler();
    }

    public static BaxiPropertyHandler getInstance() {
        return PropertyHolder.INSTANCE;
    }

    /**
     * Returns true only when the file exists or was copied from assets and its whole text was read
     * and parsed. Loading adds to baxiProperties and does not clear keys that were set earlier.
     */
    private boolean loadFile(Context context, String filePath, String fileName) {
        boolean ret = false;

        // Copy file and read properties from it

        if (copyfileFromAsset(context, filePath, fileName)) {
            Scanner fileScanner = null;

            try {
                // Load property values from the file
                //----------------------------------------------------------------
                fileScanner = new Scanner(new File(filePath + fileName));
                // \A matches only at the start of input, so next() returns the whole file as one
                // token. An empty file makes next() throw NoSuchElementException, which counts as
                // a failure, so readProperties moves on to the next file.
                String fileContent = fileScanner.useDelimiter("\\A").next();

                // Every backslash is doubled before Properties.load, which would otherwise treat
                // it as an escape. A value such as C:\logs is then kept as written. The xml file
                // is read in the properties XML form.
                if (fileName.equals(xmlFile))
                    baxiProperties.loadFromXML(new FileInputStream(filePath + fileName));
                else
                    baxiProperties.load(new StringReader(fileContent.replace("\\", "\\\\")));

                ret = true;

                // Debug print
                // -----------
                BaxiDebug.Print(fileName + " file is loaded");
            }
            catch (FileNotFoundException fex) {
                BaxiDebug.Print("Could not load " + fileName + ": " + fex.getMessage());
            }
            catch (IOException ioex) {
                BaxiDebug.Print("Could not load " + fileName + ": " + ioex.getMessage());
            }
            catch (NoSuchElementException nsex){
                BaxiDebug.Print("Could not load " + fileName + ": " + nsex.getMessage());
            }
            finally {
                try {
                    if (fileScanner != null) {
                        fileScanner.close();
                    }
                } catch (Exception e) {
                    BaxiDebug.Print("Could close the file " + fileName + ": " + e.getMessage());
                }
            }
        }
        else {
            BaxiDebug.Print("Could not find the file " + fileName + ".");
        }

        return ret;
    }

    // Searches for given property in stringbuilder and makes preparations to
    // be updated with inserting new value
    private boolean prepareSaveProperty(String property, StringBuilder fileContent) {
        // Searches for "name=" literally, so spaces around '=' are not matched. The value runs up
        // to the next line end (CRLF or LF), or to end of text if there is none.
        String propWithEq = property + "=";
        // Example: for the content HostPort=9670 followed by CRLF, propWithEq is HostPort= (9
        // chars) and pos is 0. The LF is at 14 and the CR at 13, so newlinePos becomes 13 and the
        // value span runs from 9 to 13.
        int pos = fileContent.indexOf(propWithEq);
        int newlinePos = findLineEnd(fileContent, pos);
        // With no line end after the key, the value runs to the end of the text. When the key is
        // absent, pos is -1 and the test below returns false.
        if (newlinePos < 0) {
            newlinePos = fileContent.length();
        }

        if (pos >= 0 && newlinePos >= 0) {
            // A '#' anywhere from one character before the key up to the line end marks the match
            // as commented out, as in #HostPort=1. The search then resumes after that line, and
            // false is returned if no uncommented occurrence remains.
            while (fileContent.substring(Math.max(pos-1, 0), newlinePos).indexOf("#") >= 0) {
                pos = fileContent.indexOf(propWithEq, newlinePos);
                if (pos >= 0) {
                    newlinePos = findLineEnd(fileContent, pos);
                    if (newlinePos < 0) {
                        newlinePos = fileContent.length();
                    }
                }
                else {
                    return false;
                }
            }

            // Only the value text is replaced, so the key, the line end and the rest of the file
            // stay as they were. The new value comes from getPropertyAsString, which falls back to
            // the default.
            fileContent.replace(pos + propWithEq.length(), newlinePos,
                    getPropertyFilterOnSave(property, getPropertyAsString(property)));

            return true;
        }

        return false;
    }

    /**
     * Like indexOf("\r\n"), but a lone LF ends a line too; -1 when no line end follows.
     */
    private int findLineEnd(StringBuilder content, int from) {
        // A CR directly before the LF is counted as part of the line end, so the replacement stops
        // before it. The nl > 0 test keeps charAt from reading index -1 when the LF is the first
        // character.
        int nl = content.indexOf("\n", from);
        if (nl > 0 && content.charAt(nl - 1) == '\r') {
            nl--;
        }
        return nl;
    }

    private String getPropertyFilterOnSave(String property, String value) {
        // The key is matched case-insensitively. A value with no double quote, say abc, is written
        // as "abc". Properties.load keeps the quotes as part of the value, so after a reload the
        // value already contains one and is written back unchanged.
        if (property.equalsIgnoreCase("VendorInfoExtended")) {
            if (!value.contains("\"")) { // Put " " around the string
                return "\"" + value + "\"";
            }
            else {
                return value;
            }
        }
        else {
            return value;
        }
    }

    /**
     * Rewrites the file in place, changing only the values of keys it already contains. Other
     * lines and comments are kept, except in the xml file, which is written whole.
     */
    private boolean saveFile(Context context, String filePath, String fileName) {
        boolean ret = false;

        if (copyfileFromAsset(context, filePath, fileName)) {
            BufferedWriter bufferedWriter = null;
            Scanner fileScanner = null;
            try {
                // Try to read, edit properties and write back to file
                // ---------------------------------------------------
                File fileApplied = new File(filePath + fileName);
                fileScanner = new Scanner(fileApplied);
                // An empty file makes next() throw NoSuchElementException. The general handler
                // below catches it, so the save fails and writeProperties tries the next file.
                String fileContent = fileScanner.useDelimiter("\\A").next();
                StringBuilder stringBuildFileContent = new StringBuilder(fileContent);

                if (fileName.equals(xmlFile)) {
                    // The xml file is written back in the properties XML form, by the same rule:
                    // only keys it already holds get their current values.
                    Properties inFile = new Properties();
                    // storeToXML regenerates the whole document, so any formatting or comments in
                    // the original XML text are not kept.
                    inFile.loadFromXML(new FileInputStream(fileApplied));
                    for (Object key : baxiProperties.keySet())
                        if (inFile.containsKey(key))
                            inFile.setProperty(key.toString(), getPropertyAsString(key.toString()));
                    FileOutputStream out = new FileOutputStream(fileApplied);
                    inFile.storeToXML(out, null);
                    out.close();
                    BaxiDebug.Print(fileName + " file is updated");
                    // Returning here still runs the finally block, which closes the scanner.
                    return true;
                }

                // Only keys present in baxiProperties, from a load or from setProperty, are
                // written. Keys found only in defaultValues stay as the file has them. The false
                // result that prepareSaveProperty gives for a key not in the file is ignored, so
                // that key is skipped.
                Iterator<Object> it = baxiProperties.keySet().iterator();
                while (it.hasNext()) {
                    String str = it.next().toString();

                    prepareSaveProperty(str, stringBuildFileContent);
                }

                // FileWriter without append truncates the file, so the edited text replaces the
                // old content entirely. The buffered text reaches disk when the finally block
                // closes the writer.
                bufferedWriter = new BufferedWriter(new FileWriter(fileApplied));
                bufferedWriter.write(stringBuildFileContent.toString());

                // Debug print
                // -----------
                BaxiDebug.Print(fileName + " file is updated");

                ret = true;
            }
            catch (FileNotFoundException fex) {
                BaxiDebug.Print("Could not find the file " + fileName + ": " + fex.getMessage());
            }
            catch (IOException ioex) {
                BaxiDebug.Print("Could not update " + fileName + ": " + ioex.getMessage());
            }
            catch (Exception ex) {
                BaxiDebug.Print("Could not update " + fileName + ": " + ex.getMessage());
            }
            finally {
                try {
                    if (bufferedWriter != null) {
                        bufferedWriter.close();
                    }
                    if (fileScanner != null) {
                        fileScanner.close();
                    }
                } catch (Exception e) {
                    BaxiDebug.Print("Could close the file " + fileName + ": " + e.getMessage());
                }
            }
        }
        else {
            BaxiDebug.Print("Could not find the file " + fileName + ". The changes will not be updated in that file.");
        }

        return ret;
    }

    /**
     * Stops at the first file that loads, so when a bundled ini asset exists, the properties and
     * xml files are never read. Without a context, or with no external files directory, nothing is
     * loaded and the getters return defaults for keys not set by setProperty.
     */
    public synchronized void readProperties(Context context) {
        boolean anyOfTheseFilesExists = false;

        if (context != null && context.getExternalFilesDir(null) != null) {
            String filePath = context.getExternalFilesDir(null).getAbsolutePath() + File.separator;

            if (loadFile(context, filePath, iniFile)) {
                anyOfTheseFilesExists = true;
            }
            else if (loadFile(context, filePath, propertiesFile)) {
                anyOfTheseFilesExists = true;
            }
            else if (loadFile(context, filePath, xmlFile)) {
                anyOfTheseFilesExists = true;
            }
        }

        // If no file could be loaded, the default values are used
        if (anyOfTheseFilesExists == false) {
            BaxiDebug.Print("Default values are loaded to properties, not from file");
        }
    }

    /**
     * Uses the same order as readProperties. The target is the first file that exists, or can be
     * copied from assets, and is then saved successfully. A later file is tried only when saving
     * the earlier one fails.
     */
    public synchronized void writeProperties(Context context) {
        boolean anyOfTheseFilesExists = false;

        if (context != null && context.getExternalFilesDir(null) != null) {
            String filePath = context.getExternalFilesDir(null).getAbsolutePath() + File.separator;

            if (saveFile(context, filePath, iniFile)) {
                anyOfTheseFilesExists = true;
            }
            else if (saveFile(context, filePath, propertiesFile)) {
                anyOfTheseFilesExists = true;
            }
            else if (saveFile(context, filePath, xmlFile)) {
                anyOfTheseFilesExists = true;
            }
            if (anyOfTheseFilesExists == false) {
                BaxiDebug.Print("No file could be found to save the Settings to");
            }
        }
        else {
            BaxiDebug.Print("Default values are loaded to properties, not from file");
        }
    }

    /**
     * Returns true when the file already exists, without checking its content, or when it was
     * copied from the asset of the same name. The directory is created first if it is missing. A
     * missing asset makes open throw an IOException, so false is returned.
     */
    protected synchronized boolean copyfileFromAsset(Context context, String filePath, String fileName) {
        InputStream inputStream = null;
        BufferedWriter bufferedWriter = null;

        boolean fileExists = (new File(filePath + fileName)).exists();
        boolean ret = false;

        if (fileExists == false) {
            try {
                File f = new File(filePath);
                if (!f.exists()) {
                    f.mkdirs();
                }
                inputStream = context.getAssets().open(fileName);
                // Opened in append mode, but this line is only reached when the file does not
                // exist, so the copy starts from an empty file.
                bufferedWriter = new BufferedWriter(new FileWriter(filePath + fileName, true));

                byte buffer[] = new byte[1024];
                int length = 0;

                // Reads up to 1024 bytes at a time and passes just the bytes read through
                // Conversions.byteArr2CharArr, then writes that many chars. The loop ends when
                // read returns -1 at end of stream.
                while ((length = inputStream.read(buffer)) > 0) {
                    bufferedWriter.write(Conversions.byteArr2CharArr(buffer, length), 0, length);
                }

                ret = true;

                BaxiDebug.Print("File " + filePath + fileName + " copied successfully from Assets.");
            }
            catch (IOException e) {
                BaxiDebug.Print("Could not copy file " + fileName + " from Assets.");
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (bufferedWriter != null) {
                        bufferedWriter.flush();
                        bufferedWriter.close();
                    }
                }
                catch (Exception e) {
                    BaxiDebug.Print("Could close the file " + fileName + ": " + e.getMessage());
                }
            }
        }
        else {
            ret = true;
            BaxiDebug.Print("No need to copy file " + fileName + " from Assets.");
        }

        return ret;
    }

    public String getPropertyAsString(String property)
    {
        String value = "";

        // Returns the loaded or set value, else the default. For a key that has neither,
        // getProperty returns null.
        value = baxiProperties.getProperty(property, defaultValues.get(property));

        return value;
    }

    public int getPropertyAsInt(String property)
    {
        int value = 0;

        try
        {
            // If the stored value is not numeric, for example a BaudRate of abc, the default is
            // parsed instead, giving 9600.
            value = Integer.parseInt(baxiProperties.getProperty(property, defaultValues.get(property)));
        }
        catch (NumberFormatException e) {
            BaxiDebug.Print("Property: " + property + " Could not be red from the ini-file since it's not a number (Setting default value)");
            value = Integer.parseInt(defaultValues.get(property));
        }

        return value;
    }

    public void setProperty(String property, String value) {
        // Changes only the in-memory value. writeProperties is needed to persist it, and it is
        // written only to a file that already contains the key.
        baxiProperties.setProperty(property, value);
    }

    public void setProperty(String property, int value) {
        // Stored as decimal text, so getPropertyAsInt reads the same number back.
        baxiProperties.setProperty(property, String.valueOf(value));
    }
}
