/*
 * Describes the wire protocol for each snack-machine command: its numeric code, the byte width of
 * each request value and the width code of each reply field. The static lookups find an enum entry
 * by its code and derive the sizes SnackMachineAPI uses to build frames and allocate reply
 * buffers. Any code outside 101–106 makes these lookups throw IllegalArgumentException.
 */
package snack.machine.model.code;

public class Command {
	
	public static final int GetStatusSM = 101;
	public static final int GetSnackCount = 102;
	public static final int SetSnackCount = 103;
	public static final int DispenseSnack = 104;
	public static final int DispenseResult = 105;
	public static final int GetSnackInfo = 106;
	


    interface Encodable {
        int getCode();
    }

    /**
     * Answer widths 1 and 2 are integers, 8 is a double and 50 is a text field, matching how
     * SnackMachineAPI decodes them. Each entry's code must equal the constant of the same name
     * above for lookups by code to find it.
     */
    enum Commands implements Encodable {

        GetStatusSM      (Command.GetStatusSM,       "GetStatusSM",      new int[] {},           new int[] {1,1,1,1,1,2}),
        GetSnackCount    (Command.GetSnackCount,     "GetSnackCount",    new int[] {2},          new int[] {1,1,1,2,2}),
        SetSnackCount    (Command.SetSnackCount,     "SetSnackCount",    new int[] {2,2},        new int[] {1,1,1,2,2}),
        DispenseSnack    (Command.DispenseSnack,     "DispenseSnack",    new int[] {2,2},        new int[] {1,1,1,2,2}),
        DispenseResult   (Command.DispenseResult,    "DispenseResult",   new int[] {},           new int[] {1,1,1,2,0}),
        GetSnackInfo	 (Command.GetSnackInfo,		 "GetSnackInfo",	 new int[] {2},		  	 new int[] {1,1,1,8,50,50,50});
		
        private int code;
        private String name;
        private int[] request;
        private int[] answer;
        
        private Commands(int code, String name, int[] req, int [] ans) {
           this.code = code;
           this.name = name;
           this.request = req;
           this.answer = ans;
        }

        public int getCode() { return this.code; }
        public String getName() { return this.name; }
        public int[] getRequestFormat() { return this.request; }
        public int[] getAnswerFormat() { return this.answer; }
    }

    /**
     * Linear search over the enum constants; the first constant with a matching code is returned.
     */
    private static <T extends Enum<T> & Encodable> T getCommandOf(Class<T> enumClass, int code) {
        for (T e : enumClass.getEnumConstants()) {
            if(e.getCode() == code) { return e; }
        }
        throw new IllegalArgumentException("No enum const " + enumClass.getName() + " for code '" + code + "'");
    }

    /**
     * Unknown codes give "UNKNOWN_COMMAND" here instead of throwing, unlike the enum-based lookups
     * below.
     */
    public static String getString(int code) {
    	String string = null;
    	switch(code){
    	case GetStatusSM: string = "GetStatusSM"; break;
        case GetSnackCount: string = "GetSnackCount"; break;
        case SetSnackCount: string = "SetSnackCount"; break;
        case DispenseSnack: string = "DispenseSnack"; break;
        case DispenseResult: string = "DispenseResult"; break;
        case GetSnackInfo: string = "GetSnackInfo"; break;
        default: string = "UNKNOWN_COMMAND"; break;
    	}
    	return string;
    }
    
    public static Commands getCommandOf(int code) {
    	return getCommandOf(Commands.class, code);
    }

    public static int[] getRequestDataFormat(int code) {
    	return getCommandOf(code).getRequestFormat();
    }

    public static int[] getAnswerFormat(int code) {
    	return getCommandOf(code).getAnswerFormat();
    }

	/**
	 * Adds the two header bytes, code and length. SetSnackCount with widths {2,2} gives 4 data
	 * bytes and a size of 6, and the frame built from it is one byte longer because of the
	 * trailing zero.
	 */
	public static int getRequestSize(int code) {
		return getRequestDataByteSize(code) + 2;
	}

	public static int getRequestDataByteSize(int code) {
		return sumArrayItems(getCommandOf(code).getRequestFormat());
	}
	
    /**
     * Counts fields, not bytes: GetStatusSM's answer {1,1,1,1,1,2} has 6 fields, while
     * getAnswerDataByteSize gives 7 bytes.
     */
    public static int getAnswerSize(int code) {
    	return getCommandOf(code).getAnswerFormat().length;
    }

    public static int getAnswerDataByteSize(int code) {
        return sumArrayItems(getCommandOf(code).getAnswerFormat());
    }
    
	private static int sumArrayItems(int[] arr) {
		int itemsSum = 0;
		for (int i = 0; i < arr.length; i++) itemsSum += arr[i];
		return itemsSum;
	}
}
