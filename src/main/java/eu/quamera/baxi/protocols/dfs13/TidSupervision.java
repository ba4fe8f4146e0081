/*
 * Keeps a small text file at the path given by TamperingProtect.getTerminalSupervisionFileName.
 * The file holds either a terminal id line plus version info, or only the locked marker string.
 * createTIDSupervisionFile and lockTIDSupervisionFile each overwrite the whole file, so the last
 * writer decides its contents. The reading methods look at at most the first two lines. Every I/O
 * failure is written to the given FileAccess log instead of being thrown.
 */
package eu.quamera.baxi.protocols.dfs13;

import android.content.Context;

import eu.quamera.baxi.log.FileAccess;
import eu.quamera.baxi.log.enTraceLevel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class TidSupervision{
  /**
   * Checks only that the file exists, not what it contains.
   */
  static boolean isTIDSupervisionFileCreated(Context appContext){
    File tidFile = new File(TamperingProtect.getTerminalSupervisionFileName(appContext));
    return tidFile.exists();
  }
  
  public static void createTIDSupervisionFile(String terminalId, String versionInfo, FileAccess fileA, Context appContext){
    FileWriter writer = null;

    try{
      // Append is false, so any earlier content, including a lock marker, is replaced. Line one is
      // the terminal id and line two is the version info, which gets no trailing line break.
      writer = new FileWriter(TamperingProtect.getTerminalSupervisionFileName(appContext), false);
      writer.write(terminalId + "\r\n");
      writer.write(versionInfo);
    }catch (IOException e){
      fileA.writeToLog(enTraceLevel.LOG_ALWAYS, "IOException occured in CreateTIDSupervisionFile with message: " + e.getMessage());
    }finally{
      try{
        if(writer != null){
          writer.close();
        }
      }catch (IOException e){
        fileA.writeToLog(enTraceLevel.LOG_ALWAYS, "IOException occured in finally inside CreateTIDSupervisionFile with message: " + e.getMessage());
      }
    }
  }
  
  /**
   * Returns true only when the file exists and its first line equals the locked string. An empty
   * file gives a null first line, which does not match, and any read failure is logged and yields
   * false.
   */
  public static boolean isTIDSupervisionFileLocked(FileAccess fileA, Context appContext){
    if(isTIDSupervisionFileCreated(appContext)){
      FileReader reader = null;
      try{
        reader = new FileReader(TamperingProtect.getTerminalSupervisionFileName(appContext));
        BufferedReader reader2 = new BufferedReader(reader);
        String readTIDString = reader2.readLine();
        if(TamperingProtect.getbaxiLockedString().equals(readTIDString)){
          return true;
        }
      }catch (IOException e){
        fileA.writeToLog(enTraceLevel.LOG_ALWAYS, "IOException occured in isTIDSupervisionFileLocked with message: " + e.getMessage());
      }catch (RuntimeException rte){
        fileA.writeToLog(enTraceLevel.LOG_ALWAYS, "isTIDSupervisionFileLocked failed with message: " + rte.getMessage());
      }finally{
        try{
          if(reader != null){
            reader.close();
          }
        }catch (IOException e){
          fileA.writeToLog(enTraceLevel.LOG_ALWAYS, "IOException occured in finally inside isTIDSupervisionFileLocked with message: " + e.getMessage());
        }
      }
      return false;
    }else{
      return false;
    }
  }
  
  public static void lockTIDSupervisionFile(FileAccess fileA, Context appContext) {
    FileWriter writer = null;
    try {
      // Replaces the terminal id and version with the locked marker alone, so later reads see the
      // marker as line one and no line two.
      writer = new FileWriter(TamperingProtect.getTerminalSupervisionFileName(appContext), false);
      writer.write(TamperingProtect.getbaxiLockedString());
    } catch (IOException e) {
      fileA.writeToLog(enTraceLevel.LOG_ALWAYS, "IOException occured in lockTIDSupervisionFile with message: " + e.getMessage());
    } finally {
      try {
        if (writer != null) {
          writer.close();
        }
      } catch (IOException e) {
        fileA.writeToLog(enTraceLevel.LOG_ALWAYS, "IOException occured in finally inside lockTIDSupervisionFile with message: " + e.getMessage());
      }
    }
  }
  
	/**
	 * Joins the first two lines with ";", for example "T1\r\nV2" gives "T1;V2". A missing file
	 * throws FileNotFoundException, an IOException, which is logged, and the result is ";". A
	 * missing line comes back null and is concatenated as the text "null".
	 */
	public static String parseTIDFile(FileAccess fileA, Context appContext){
		FileReader reader = null;
		BufferedReader reader2;
		String firstLine = "";
		String secondLine = "";
		try{
			reader = new FileReader(TamperingProtect.getTerminalSupervisionFileName(appContext));
			reader2 = new BufferedReader(reader);
			firstLine = reader2.readLine();
			secondLine = reader2.readLine();
		}catch (IOException e) {
			fileA.writeToLog(enTraceLevel.LOG_ALWAYS, "IOException occured in parseTIDFile with message: " + e.getMessage());
		} catch (RuntimeException rte){
		  fileA.writeToLog(enTraceLevel.LOG_ALWAYS, "ParseTIDFile, read of file failed with message:" + rte.getMessage());
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				fileA.writeToLog(enTraceLevel.LOG_ALWAYS, "IOException occured in finally inside parseTIDFile with message: " + e.getMessage());
			}
		}
		return firstLine+";"+secondLine;
	}
	
}
