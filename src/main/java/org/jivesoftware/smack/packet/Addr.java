package org.jivesoftware.smack.packet;

/**
 * This class represents the address object in notification
 */
public class Addr implements Comparable{
    /**
     * Address of the form app-device-cloud. For example, Addr(3, "dev", 7) formats as "3-dev-7".
     * Equality, hash code and ordering use only this formatted string.
     */
    private short app;
    private String device;
    private short cloud;
    private String formattedAddr;
    private static final String ADDR_DELIMETER = "-";

    /**
     * constructor with inner data used by parser
     * @param appId
     * @param deviceId
     * @param cloudId
     * @param formattedAddr
     */
    private Addr(short appId, String deviceId, short cloudId, String formattedAddr){
        this.app = appId;
        this.device = deviceId;
        this.cloud = cloudId;
        this.formattedAddr = formattedAddr;
    }

    /**
     * constructor
     * @param appId
     * @param deviceId
     * @param cloudId
     */
    public Addr(short appId, String deviceId, short cloudId){
        this.app = appId;
        this.device = deviceId;
        this.cloud = cloudId;
        this.formattedAddr = Short.toString(appId) + ADDR_DELIMETER + deviceId 
                            + ADDR_DELIMETER + Short.toString(cloudId);
    }
    
    /**
     * parse a string to generate a address object
     * @param addr
     * @return Addr object converted from input string
     */
    public static Addr createAddr(String addr){
        if(addr == null){
            throw new IllegalArgumentException("Null argument is not allowed"); 
        }
        
        int delimIdx = 0;
        
        if((delimIdx = addr.indexOf(ADDR_DELIMETER)) < 0){
            throw new IllegalArgumentException("Invalid format of address");
        } 
        
        int lastDelimIdx = delimIdx;
        if((delimIdx = addr.indexOf(ADDR_DELIMETER, delimIdx + 1)) < 0){
            throw new IllegalArgumentException("Invalid format of address");
        }
        
        // An empty cloud part, as in "1-a-", is rejected by parseShort below.
        if(delimIdx + 1 > addr.length()){
            throw new IllegalArgumentException("Invalid format of address");
        }
        
        short appId;
        String deviceId;
        short cloudId;
        try{
            appId = Short.parseShort(addr.substring(0,lastDelimIdx));
            deviceId = addr.substring(lastDelimIdx + 1, delimIdx);
            cloudId = Short.parseShort(addr.substring(delimIdx + 1));
            return new Addr(appId, deviceId, cloudId, addr);
        }catch(NumberFormatException nfe){
            throw new IllegalArgumentException("Invalid format of address");
        }
    }

    /**
     * validate format of addr
     * @param addr
     * @return true for valid addr format, otherwise false
     */
    public static boolean validate(String addr){
        boolean valid = false;
        if(addr != null){
            int delim1 = addr.indexOf(ADDR_DELIMETER);
            if(delim1 >= 0){
                int delim2 = addr.indexOf(ADDR_DELIMETER, delim1 + 1);
                if(delim2 >= 0 && delim2 + 1 <= addr.length()){
                    valid = true;
                }
            }
        }
        return valid;
    }

    public String toString(){
        return this.formattedAddr;
    }
    
    /**
     * get application id
     * @return application id
     */
    public short getAppId(){
        return this.app;
    }
    
    /**
     * get device id
     * @return device id
     */
    public String getDeviceId(){
        return this.device;
    }
    
    /**
     * get cloud id
     * @return cloud id
     */
    public short getCloudId(){
        return this.cloud;
    }
    
    /**
     * compare a address to another one
     * @return compare result
     */
    public int compareTo(Object object) {
        int result = 0;
        if(object instanceof Addr){
            if(this == object){
                return 0;
            }
            
            Addr addr = (Addr)object;
            result = this.formattedAddr.compareTo(addr.formattedAddr);
        } else {
            result = this.getClass().getName().compareTo(object.getClass().getName());
        }
        return result;
    }
    
    public boolean equals(Object obj){
        boolean equals = false;
        if(obj instanceof Addr){
            Addr addr = (Addr)obj;
            if(this == obj){
                equals = true;
            } else{
                equals = this.formattedAddr.equals(addr.formattedAddr);
            }
        } 
        return equals; 
    }
    
    public int hashCode(){
        return this.formattedAddr.hashCode();
    } 
}
