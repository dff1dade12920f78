package com.lantelio.jintegra;

import com.lantelio.spi.Logger;
import com.lantelio.spi.Manager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
Internal logging facility.
*/

public final 
class Log
{

private static Logger       logger = (Logger)Manager.get(Log.primaryLoggerClass == null ? 
                                            (Log.primaryLoggerClass = loadClass(Log.decodeString(""))) : Log.primaryLoggerClass, 
                                            Log.fallbackLoggerClass == null ? 
                                            (Log.fallbackLoggerClass = loadClass(Log.decodeString(""))) : Log.fallbackLoggerClass);
static final int            LEVEL_NONE         = 0;
static final int            LEVEL_ERROR        = 1;
static final int            LEVEL_WARN         = 2;
static final int            LEVEL_INFO         = 3;

static final String[]       levelPrefixes = { "",
                                              Log.decodeString(""),  
                                              Log.decodeString(""),  
                                              Log.decodeString("")};

static final String[]       levelNames = { Log.decodeString(""),
                                           Log.decodeString(""),
                                           Log.decodeString(""),
                                           Log.decodeString("")
                                          };
  
static SimpleDateFormat     dateFormat = new SimpleDateFormat(Log.decodeString(""));

static final boolean        debugFlag = false;

static final boolean        traceFlag = false;

/**
Current logging level
*/

static int                  level =  LEVEL_INFO;

/**
Number of messages after which the log file is reopened, or zero to never reopen it
*/

static long                 reopenInterval = 0;

/**
Messages logged since the log file was last reopened
*/

static long                 messageCount = 0;

/**
Name of the log file
*/

static String               logFileName;

/**
<code>true</code> if the free memory remaining in the JVM should be included 
in every log entry line
*/

static boolean              includeMemory = ConfigLookup.isFreeMemoryLogged();

static Class primaryLoggerClass, fallbackLoggerClass;

public static int state;
  
  static 
  {
  String logSetting  = ConfigLookup.getLogFileName();
  int    loggingMode = ConfigLookup.getLogLevel();
  if (loggingMode != 0) 
    {
    if (logSetting != null) 
      {
      logImmediately(loggingMode, logSetting);
      if (Dispatch.diagnosticMode) logImmediately(loggingMode, System.err);
      } 
    else 
      {
      logImmediately(loggingMode, System.err);
      }
    }
  reopenInterval = ConfigLookup.getLogReopenInterval();
  }

  static boolean isVerbose()
  {
  return level >= LEVEL_INFO;
  }

/**
Writes log output at the given level to the named file.
When reopening is configured, a timestamp is inserted before the file extension.
@see #logImmediately(int, java.io.PrintStream)
*/

public static
void logImmediately(int level, String filename)
{
logFileName = filename;

try
  {
  if (reopenInterval != 0 || ConfigLookup.isLogFileTimestamped())
    {
    int dotPosition = filename.lastIndexOf('.');
    if (dotPosition >= 0) 
      {
      String front = filename.substring(0, dotPosition);
      String back  = filename.substring(dotPosition);
      filename = front + currentTimestamp() + back;
      }
    }
  sink(Log.decodeString("")+filename);
  logImmediately(level, new PrintStream(new FileOutputStream(filename)));
  }
catch (IOException e)
  {
  System.err.println(ErrorMessages.translate(ErrorMessages.CANNOT_CREATE_LOG_FILE, e));
  }
}

private static
String currentTimestamp() 
{
return new SimpleDateFormat(Log.decodeString("")).format(new Date());
}

/**
Writes log output at the given level to a specified print stream.
The log level can be set to 0 (no output), 1 (errors), 2 (warnings) or 
3 (everything).
@see #logImmediately(int, String)
@throws RuntimeException if <i>level</i> is not in the range 0 to 3 inclusive.
*/

public static synchronized
void logImmediately(int level, PrintStream printStream)
{
if (level < 0 || level > LEVEL_INFO)
  {
  throw new RuntimeException(ErrorMessages.LOG_IMMEDIATELY_INVALID_LOG_LEVEL);
  }

if (printStream == System.err) sink(Log.decodeString(""));

if (printStream == System.out) sink(Log.decodeString(""));
  
Log.level = level; 

logger.suggestOutput(printStream); 

logger.println(LEVEL_WARN, Log.decodeString("")+
                 Banner2.versionInfo+
                 Log.decodeString("")+
                 new Date()+
                 Log.decodeString("")+Log.level+
                 Log.decodeString("")+levelNames[Log.level]+
                 "");

logger.println(LEVEL_WARN, Log.decodeString("")+Dispatch.buildLabel);

try    {
       ClassLoader jIntegraLoader = (new Object()).getClass().getClassLoader();
       logger.println(LEVEL_WARN, Log.decodeString("")+
                        (jIntegraLoader == null ? (Object)Log.decodeString("") : (Object)jIntegraLoader));
       }
catch (Throwable x)
       {
       logger.println(LEVEL_WARN, Log.decodeString(""));
       }
       
try    {
       logger.println(LEVEL_WARN, Log.decodeString("")+System.getProperty(Log.decodeString("")));
       logger.println(LEVEL_WARN, Log.decodeString("")+System.getProperty(Log.decodeString("")));
       logger.println(LEVEL_WARN, Log.decodeString("")+System.getProperty(Log.decodeString("")));
       logger.println(LEVEL_WARN, Log.decodeString("")+System.getProperty(Log.decodeString("")));

       logger.println(LEVEL_WARN, 

                  Log.decodeString("")+

                  System.getProperty(Log.decodeString("")) +

                  ""+

                  System.getProperty(Log.decodeString(""))+

                  ""+

                  System.getProperty(Log.decodeString("")));
       }
catch (Throwable x)
       {
       logger.println(LEVEL_WARN, Log.decodeString(""));
       }
}

/**
Logs a message at error level.
@param text the text to be logged
*/

static
void logError(String text)
{
log(LEVEL_ERROR, text);
}

/**
Diagnostic output hook; discards its input.
*/

static void sink(String s) {}

/**
Writes the current stack trace to the diagnostic sink.
*/

  public static
  void printStackTrace()
  {
  try
    {
    throw new Exception(ErrorMessages.DELIBERATE_EXCEPTION);
    }
  catch (Exception e)
    {
    StringWriter stringWriter = new StringWriter();
    PrintWriter  printWriter  = new PrintWriter(stringWriter);
    e.printStackTrace(printWriter);
    printWriter.flush();
    sink(stringWriter.toString());
    }
}

  public static
  void printStackTrace(Throwable x)
  {
  StringWriter stringWriter = new StringWriter();
  PrintWriter  printWriter  = new PrintWriter(stringWriter);
  x.printStackTrace(printWriter);
  printWriter.flush();
  sink(stringWriter.toString());
  }

/**
Reopens the log file once the configured number of messages has been logged.
*/

private static
synchronized
void reopenIfDue()
{
if (logFileName != null && ++messageCount >= reopenInterval) 
  {
  messageCount = 0; 
  logImmediately(level, logFileName);
  }
}

/**
Logs a message at a specified level.
@param levelOfMessage the level of the message. One of: {@link #LEVEL_ERROR},
{@link #LEVEL_WARN} or {@link #LEVEL_INFO}
@param text the text to be logged
*/

public static
void log(int    levelOfMessage, 
         String text)
{
if (logger != null && level >= levelOfMessage)
  {
  if (reopenInterval != 0) reopenIfDue();
  String memory = includeMemory ? Log.decodeString("") + 
                                  Runtime.getRuntime().freeMemory() + 
                                  "" : "";
  logger.println(levelOfMessage, 
                 System.currentTimeMillis()+memory+" "+levelPrefixes[levelOfMessage]+text);
  }
}

/**
Flushes the logger.
*/

public static
void flush()
{
logger.flush();
}

static Class loadClass(String className)
{
try        {
           return Class.forName(className);
           } 
catch (ClassNotFoundException e) 
           {
           throw new NoClassDefFoundError(e.getMessage());
           }
}

private static String 
decodeString(String enc)
{
char[] chars = enc.toCharArray();

int length = chars.length;

for (int i = 0; i < length; i++)
  {
  int key;

  switch (i % 5)
    {
    case 0 :  key = 0x19;  break;
    case 1 :  key = 0x41;  break;
    case 2 :  key = 0x23;  break;
    case 3 :  key = 0x5A;  break;
    default:  key = 0x1E;  break;
    }

  chars[i] = (char)(((int)chars[i]) ^ key);
  }

return new String(chars);
}

} // end of class Log
