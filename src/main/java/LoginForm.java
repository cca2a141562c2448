/*
 * Builds the login screen and keeps its values in a six-record store between runs. The constructor
 * reads host, display, password, two option flags and an attempt counter from the store, falling
 * back to defaults, and fills the form fields from them. submit() validates the fields, copies
 * them back, advances the attempt counter against a limit read from the string table, updates the
 * status line, and rewrites all six records. The static counters are reset here and in submit, so
 * any code reading them sees the values left by the most recent call.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class LoginForm extends Form
{
	String[] strings;

	public StringItem statusItem;
	public TextField  hostField;
	public TextField  displayField;
	public TextField  passwordField;
	public ChoiceGroup optionsGroup;
	
	public Command confirmCommand;
	public Command exitCommand;
	
	public String savedHost;
	public String savedDisplay;
	public String savedPassword;
	
	/**
	 * Option flags use 1 for unchecked and 0 for checked, so the default of 1 leaves both boxes
	 * clear.
	 */
	public byte savedShared;
	public byte savedProxy; 
	
	/**
	 * Shared across instances because they are static; both the constructor and submit overwrite
	 * them.
	 */
	public static byte attemptCount;
	public static byte maxAttempts;
	public static int  remainingTries;
	public static int  resultCode;
	public static int  lockedFlag;
    
	RecordStore recordStore;

	public LoginForm(innoDesktop midlet)
	{
	    super(StringTable.strings[0]);
	    strings         = StringTable.strings;
	    
		try
		{
		  // Opening with create set to false throws when no store exists, and the catch below
		  // keeps the defaults.
		  recordStore = RecordStore.openRecordStore("innoDesktop", false);
		  savedHost = savedDisplay = savedPassword = "";
		  savedShared = savedProxy = 1;
		  attemptCount = 0;
		  // records 1-6: host, display, password, two option flags, attempt count
		  if(recordStore.getNumRecords()!=6)
		  {
			// A store with any record count other than six is discarded, and the defaults assigned
			// above stay in effect; submit later recreates it.
			recordStore.closeRecordStore();
			RecordStore.deleteRecordStore("innoDesktop");
		  }
		  else
		  {
			  byte[] buffer;
			  buffer = recordStore.getRecord(1);
			  if(buffer != null) savedHost = new String(buffer);
			  buffer = recordStore.getRecord(2);
			  if(buffer != null) savedDisplay = new String(buffer);
			  buffer = recordStore.getRecord(3);
			  if(buffer != null) savedPassword = new String(buffer);
			  buffer = recordStore.getRecord(4);
			  if(buffer != null) savedShared = buffer[0];
			  buffer = recordStore.getRecord(5);
			  if(buffer != null) savedProxy = buffer[0];
			  buffer = recordStore.getRecord(6);
			  if(buffer != null) attemptCount = buffer[0];
			  recordStore.closeRecordStore();
		  }
	  	}
	  	catch(Exception e)
	  	{
	  	  savedHost = savedDisplay = savedPassword = "";
	  	  savedShared = savedProxy = 1;
		  attemptCount = 0;
	  	}
		remainingTries   = 10;
		resultCode       = 0;
		lockedFlag       = 0;
		// The attempt limit comes from the string table, so a non-numeric entry there throws
		// NumberFormatException out of the constructor.
		maxAttempts      = (byte)Integer.parseInt(strings[60]);
		
	  	// With a limit of 5 and 2 saved attempts, the status reads "3" followed by strings[57]; at
	  	// or past the limit the fixed text strings[62] is shown instead.
	  	if(attemptCount<maxAttempts)
	  	statusItem = new StringItem(strings[56], (maxAttempts-attemptCount)+strings[57]);
	  	else
	  	statusItem = new StringItem(strings[56], strings[62]);

	    hostField  = new TextField(strings[2], savedHost, 50, TextField.URL);
	    displayField  = new TextField(strings[3], savedDisplay, 5, TextField.NUMERIC);
	    passwordField = new TextField(strings[4], savedPassword, 8, TextField.PASSWORD);
	    String[] options = {strings[5],strings[58]};
	    optionsGroup = new ChoiceGroup(null, Choice.MULTIPLE, options, null);
	    // Converts the stored flag to a checkbox state: 1 clears the box, anything else checks it.
	    if(savedShared==1) optionsGroup.setSelectedIndex(0, false);
	    else                optionsGroup.setSelectedIndex(0, true);
	    if(savedProxy==1) optionsGroup.setSelectedIndex(1, false);
	    else                optionsGroup.setSelectedIndex(1, true);
	    
	    append(statusItem);
	    append(hostField);
	    append(displayField);
	    append(passwordField);
	    append(optionsGroup);
	    
	    confirmCommand = new Command(strings[16], Command.OK, 1);
	    addCommand(confirmCommand);

	    exitCommand = new Command(strings[6], Command.EXIT, 1);
	    addCommand(exitCommand);

	    setCommandListener(midlet);
	 }

	final void submit()throws Exception
	{
	  // Host and password are required. An empty display is stored as "0".
	  if(hostField.size()==0) throw new Exception(strings[54]);
	  if(displayField.size()==0) displayField.setString("0");
	  if(passwordField.size()==0) throw new Exception(strings[55]);
	  
	  savedHost     = hostField.getString();
	  savedDisplay   = displayField.getString();
	  savedPassword = passwordField.getString();
	  if(optionsGroup.isSelected(0)) savedShared = 0;
	  else savedShared = 1;
	  if(optionsGroup.isSelected(1)) savedProxy = 0;
	  else savedProxy = 1;
	  
	  // Every successful validation counts as one attempt, before any connection is made.
	  attemptCount++;
	  
  	  // Past the limit the counter is clamped back to maxAttempts so the stored byte never grows
  	  // beyond it, and the form is marked with lockedFlag 1; submit still returns normally.
  	  if(attemptCount>maxAttempts)
  	  {
  	   attemptCount = maxAttempts;
	   remainingTries--;
	   resultCode++;
	   lockedFlag = 1;
	   statusItem.setText(strings[62]);
	  }
	  else
	  {
	   remainingTries   = 10;
	   resultCode       = 1;
	   lockedFlag       = 0;
  	   statusItem.setText((maxAttempts-attemptCount)+strings[57]);
	  }
  	  try
      	  {
		recordStore = RecordStore.openRecordStore("innoDesktop", true);
		// Pads a new or short store with empty records so record IDs 1 to 6 exist before setRecord
		// writes to them.
		int emptyRecords = 6-recordStore.getNumRecords();
		for(;emptyRecords>0;emptyRecords--)
		recordStore.addRecord(null, 0, 0);
		byte[] buffer;
		buffer = savedHost.getBytes();
		recordStore.setRecord(1, buffer, 0, buffer.length);
		buffer = savedDisplay.getBytes();
		recordStore.setRecord(2, buffer, 0, buffer.length);
		buffer = savedPassword.getBytes();
		recordStore.setRecord(3, buffer, 0, buffer.length);
		buffer = new byte[1];
		buffer[0] = savedShared;
		recordStore.setRecord(4, buffer, 0, 1);
		buffer[0] = savedProxy;
		recordStore.setRecord(5, buffer, 0, 1);
		buffer[0] = attemptCount;
		recordStore.setRecord(6, buffer, 0, 1);
		recordStore.closeRecordStore();
	 }			
	 catch(Exception e)
	 {
	   // A write failure is only printed, so submit still succeeds with the in-memory values.
	   e.printStackTrace();
	 }
	}
}
