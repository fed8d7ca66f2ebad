/*
 * A mutable holder for a device's identification: type, subtype, protocol, subprotocol, model,
 * language and name, each filled through its setter and read through its getter. The static int
 * codes give callers values to compare those getters against, such as getModel() == YARUS_01_K.
 */
package ru.torteza.hardware.proto.shtihm;

public class Info {
    public static int TYPE_KKM = 0;
    public static int TYPE_SCALES = 1;
    public static int TYPE_FMEMO = 2;
    public static int TYPE_TRK = 3;
    public static int TYPE_MEMOPLUS = 4;
    public static int TYPE_PRINTER = 5;
    
    public static int SUBTYPE_FR = 0;
    
    public static int LANG_RU = 0;
    public static int LANG_EN = 1;
    
    public static int SHTRIH_FR_F = 0;
    public static int SHTRIH_FR_F_KZ = 1;
    public static int ELVES_MINI_FR_F = 2;
    public static int FELIKS_R_F = 3;
    public static int SHTRIH_FR_K = 4;
    public static int SHTRIH_950K = 5;
    public static int ELVES_FR_K = 6;
    public static int SHTRIH_MINI_FR_K = 7;
    
    public static int SHTRIH_FR_F_BEL = 8;
    public static int SHTRIH_KOMBO_FR_K = 9;
    public static int SHTRIH_POS_F = 10;
    public static int SHTRIH_950K_2 = 11;
    public static int SHTRIH_KOMBO_FR_K_2 = 12;
    /**
     * Model codes run 0 to 12 and then 14 and 15; no constant has the value 13, so a model of 13
     * matches none of them.
     */
    public static int SHTRIH_MINI_FR_K_2 = 14;
    public static int SHTRIH_KIOSK_FR_K = 15;

    /**
     * These later model codes are written in hex, from 0xf3 up to 0xff.
     */
    public static int YARUS_01_K = 0xf3;
    public static int YARUS_02_K = 0xf8;
    public static int YARUS_01_K_2 = 0xf9;
    
    public static int SHTRIH_M_01F = 0xfa;

    public static int PAYONLINE_01_FA = 0xff;
    /**
     * Until a setter runs, the ints are 0 and name is null, so a fresh Info already reads as
     * TYPE_KKM with model SHTRIH_FR_F.
     */
    private int type;
    private int subtype;
    private int proto;
    private int subproto;
    private int model;
    private int lang;
    private String name;

    public int getLang() {
        return lang;
    }

    public void setLang(int lang) {
        this.lang = lang;
    }

    public int getModel() {
        return model;
    }

    public void setModel(int model) {
        this.model = model;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getProto() {
        return proto;
    }

    public void setProto(int proto) {
        this.proto = proto;
    }

    public int getSubproto() {
        return subproto;
    }

    public void setSubproto(int subproto) {
        this.subproto = subproto;
    }

    public int getSubtype() {
        return subtype;
    }

    public void setSubtype(int subtype) {
        this.subtype = subtype;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Prints the ints in decimal, so a model of 0xf9 appears as 249.
        return "ShtrihInfo[type="+type+",subtype="+subtype+",proto="+proto+",subproto="+subproto+",model="+model+",lang="+lang+",name="+name+"]";
    }
}
