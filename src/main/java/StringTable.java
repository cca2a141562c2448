/**
 * The texts that the screens, alerts and messages show, by index (see the readers of each entry).
 * Entries that nothing reads are empty.
 */
public class StringTable
{
	/**
	 * Each entry keeps its place, and the number after it is its index, so removing an empty entry
	 * would shift every later index that a reader uses. Harness's splash text joins entries 1, 61
	 * and 34 with line breaks. The keypad help alert shows entry 51. The login checks show entries
	 * 54 and 55 under the title in entry 24, and the expired status is entry 62.
	 */
	public static String[] strings =
	{
		"innoDesktop",	// 0
		"VNC viewer",	// 1
		"Host",	// 2
		"Display",	// 3
		"Password",	// 4
		"Exclusive",	// 5
		"Exit",	// 6
		"",	// 7
		"Keys",	// 8
		"Cancel",	// 9
		"OK",	// 10
		"Type text",	// 11
		"About",	// 12
		"Error:",	// 13
		"Info",	// 14
		"Screen:",	// 15
		"Connect",	// 16
		"Desktop:",	// 17
		"Size:",	// 18
		"Connecting...",	// 19
		"Authenticated",	// 20
		"Connected",	// 21
		"Updating...",	// 22
		"",	// 23
		"Error",	// 24
		"Authentication failed",	// 25
		"Too many authentication failures",	// 26
		"Authentication error",	// 27
		"Unsupported security type",	// 28
		"",	// 29
		"",	// 30
		"Not a VNC server",	// 31
		"",	// 32
		"Disconnect",	// 33
		"Version 1.0",	// 34
		"",	// 35
		"",	// 36
		"Scroll",	// 37
		"Cursor",	// 38
		"Arrow keys",	// 39
		"Ctrl down",	// 40
		"Ctrl up",	// 41
		"Alt down",	// 42
		"Alt up",	// 43
		"Shift down",	// 44
		"Shift up",	// 45
		"Unsupported encoding",	// 46
		"",	// 47
		"",	// 48
		"Refresh",	// 49
		"Help",	// 50
		"Arrows: scroll, cursor or arrow keys (5 changes mode). 1-9: jump. 0: pan to cursor. *: left button. #: right button.",	// 51
		"",	// 52
		"",	// 53
		"Enter a host",	// 54
		"Enter a password",	// 55
		"Trial:",	// 56
		" connections left",	// 57
		"Direct connection",	// 58
		"",	// 59
		"3",	// 60
		"Trial version",	// 61
		"Trial expired"	// 62
	};
}
