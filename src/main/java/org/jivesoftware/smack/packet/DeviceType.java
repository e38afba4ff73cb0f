/*
 * Maps device kinds to integer codes and back, with undefined as the result for any unknown number
 * or unparsable string.
 */
package org.jivesoftware.smack.packet;

public enum DeviceType {
    client   (0, "client"),
    server   (1, "server"),
    component(2, "component"),
    undefined(-1, "undefined");
    
    private DeviceType(int typeValue, String desc){
        this.numFormatValue = typeValue;
        // Stores the decimal text once, for example "-1" for undefined, so getTypeString needs no
        // conversion.
        this.strFormatValue = Integer.toString(typeValue);
        this.desc = desc;
    }
    
    /**
     * Codes 0, 1 and 2 give client, server and component; any other value, such as 5 or -1, gives
     * undefined.
     */
    public static DeviceType getDeviceType(int typeValue){
        DeviceType type = undefined;
        switch(typeValue){
        case 0:
            type = client;
            break;
        case 1:
            type = server;
            break;
        case 2:
            type = component;
            break;
        default:
            type = undefined;
        }
        
        return type;
    }
    
    /**
     * Parses decimal text first, so "1" gives server, while "abc", "" or null make
     * Integer.parseInt throw NumberFormatException, which yields undefined.
     */
    public static DeviceType getDeviceType(String typeValue){
        DeviceType type = undefined;
        try{
            type = getDeviceType(Integer.parseInt(typeValue));
        }catch(NumberFormatException nfe){
            type = undefined;
        }
        return type;
    }
    
    public int getType(){
        return this.numFormatValue;
    }
    
    public String getTypeString(){
        return this.strFormatValue;
    }
    
    public String getDesc(){
        return this.desc;
    }
    
    private int numFormatValue;
    private String strFormatValue;
    private String desc;

}
