/*
 * Holds shared constants only: double-underscore string keys, integer codes for folder kinds,
 * integer positions for header configuration entries and plain header field names. Nothing here
 * has behaviour or state beyond these final values.
 */
package ar.com.cyrirel.daemon.common;

public class Constants {
	
	//Parameters
	public static final String DAEMON_FILE = "__DAEMON_FILE";
	
	/**
	 * As with every other double-underscore key here, the value equals the constant's own name, so
	 * all these keys are distinct from one another.
	 */
	public static final String DAEMON_CONFIG_PARAMTERS = "__DAEMON_CONFIG_PARAMTERS";
	
	//Types of Folders
	public static final int TERMINAL_FOLDER = 0; 
	/**
	 * The folder codes 0, 1 and 2 are distinct, so comparisons against them can tell the three
	 * kinds apart; any new code must stay unique.
	 */
	public static final int TERMINAL_FOLDER_DISPATCHER = 1; 
	public static final int SIMPLE_FOLDER = 2;
	
	//File Types
	public static final String DAEMON_FILE_CONTENT = "__DAEMON_FILE_CONTENT";
	public static final String DAEMON_FILE_NAME = "__DAEMON_FILE_NAME";
	public static final String DAEMON_FILE_DETAIL_CONTENT = "__DAEMON_FILE_DETAIL_CONTENT";
	public static final String DAEMON_FILE_DETAIL_NAME = "__DAEMON_FILE_DETAIL_NAME";
	
	//Types of Terminals
	public static final String DAEMON_DISPATCHER_FILE_NAME = "__DAEMON_DISPATCHER_FILE_NAME";
	public static final String DAEMON_TERMINAL_ID = "__DAEMON_TERMINAL_ID";
	
	//Recovery
	public static final String DAEMON_RECOVERY_MESSAGE = "__DAEMON_RECOVERY_MESSAGE";
	public static final String DAEMON_RECOVERY_FILE = "__DAEMON_RECOVERY_FILE";
	
	//Header Formation
	public static final String DAEMON_HEADER_MESSAGE = "__DAEMON_HEADER_MESSAGE";
	public static final String DAEMON_HEADER_INFO_MAP = "__DAEMON_HEADER_INFO_MAP";
	
	//Header Configuration
	public static final int DAEMON_HEADER_INFO__NAME__POSITION = 0;
	/**
	 * The four positions run from 0 to 3 with no gaps, so together they index a four-element array
	 * or list.
	 */
	public static final int DAEMON_HEADER_INFO__INIT_POSITION__POSITION = 1;
	public static final int DAEMON_HEADER_INFO__SIZE__POSITION = 2;
	public static final int DAEMON_HEADER_INFO__VALUE__POSITION = 3;
	
	//Header
	public static final String DAEMON_HEADER__HEADER_SIZE = "headerSize";
	/**
	 * Unlike the keys above, these header field names are plain camelCase strings with no prefix.
	 */
	public static final String DAEMON_HEADER__PROTOCOL = "protocol";
	public static final String DAEMON_HEADER__MESSAGE_LENGTH = "messageLength";
	public static final String DAEMON_HEADER__FILE_CONTENT_LENGTH = "fileContentLength";
	public static final String DAEMON_HEADER__FILE_DETAIL_CONTENT_LENGTH = "fileDetailContentLength";
	public static final String DAEMON_HEADER__FILE_NAME = "fileName";
	public static final String DAEMON_HEADER__FILE_DETAIL_NAME = "fileDetailName";
	public static final String DAEMON_HEADER__RECOVERY_FLAG = "recoveryFlag";
	
	//Queue Job
	public static final String DAEMON_FLOW__EXITS_RECOVERY = "__DAEMON_FLOW__EXITS_RECOVERY";
	/**
	 * The flow keys share the __DAEMON_FLOW__ prefix, which sets them apart from every other key
	 * in this class.
	 */
	public static final String DAEMON_FLOW__RECOVERY_SEND_OK = "__DAEMON_FLOW__RECOVERY_SEND_OK";
	public static final String DAEMON_FLOW__FTP_OK = "__DAEMON_FLOW__FTP_OK";
	public static final String DAEMON_FLOW__RECOVERY_PROCESS_OK = "__DAEMON_FLOW__RECOVERY_PROCESS_OK";
	public static final String DAEMON_FLOW__TRANSACTION_SEND_OK = "__DAEMON_FLOW__TRANSACTION_SEND_OK";
	
}
