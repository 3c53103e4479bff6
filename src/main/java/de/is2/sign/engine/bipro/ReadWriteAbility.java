/*
 * Holds one of four access grades for a PDF and answers whether it may be read, written, or
 * written in append mode.
 */
package de.is2.sign.engine.bipro;

/**
 * Feststellen, ob die PDF lesbar oder ohne Append-Mode signierbar schreibbar
 */
public class ReadWriteAbility {

    public enum STATUS{
        NONE,
        READ,
        WRITE,
        WRITE_NONAPPENDMODE
    }

    private STATUS status;
    /**
     * These shared instances are the values canReadOrWrite returns.
     */
    public static final ReadWriteAbility NONE = new ReadWriteAbility(STATUS.NONE);
    public static final ReadWriteAbility READ = new ReadWriteAbility(STATUS.READ);
    public static final ReadWriteAbility WRITE = new ReadWriteAbility(STATUS.WRITE);
    public static final ReadWriteAbility WRITE_NONAPPENDMODE = new ReadWriteAbility(STATUS.WRITE_NONAPPENDMODE);
    
    public ReadWriteAbility(STATUS status){
        this.status = status;
    }

    /**
     * True for both write grades. Only WRITE also allows append mode.
     */
    public boolean canWrite(){
        return status == STATUS.WRITE || status == STATUS.WRITE_NONAPPENDMODE;
    }
    public boolean canWriteInAppendMode(){
        return status == STATUS.WRITE;
    }
    /**
     * Every grade except NONE permits reading.
     */
    public boolean canRead(){
        return status != STATUS.NONE;
    }
}
