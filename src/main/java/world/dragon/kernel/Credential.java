/*
 * Holds a user's login details as attributes of the base model: login name, login time, a checksum
 * and the names of a single and a composite repository, each read and written through the string
 * keys declared at the end.
 */
package world.dragon.kernel;

import world.dragon.util.AttrBaseModel;

/**
 * Credential
 * 
 * this object design is user login entity.
 *
 */
public final class Credential extends AttrBaseModel
{
    private static final long serialVersionUID = 7341572722359484892L;
    /**
     * Shared instance whose login name attribute is set to null.
     */
    public static final Credential bypass = new Credential(null);

    public Credential(){
        
    }
    public Credential(String name){
        this.setAttribute(LOGIN_NAME, name);
    }
    
    public long getLoginTime()
    {
        // Reads the value stored by setLoginTime as a Number and narrows it to long.
        return getNumericAttribute(LOGIN_TIME).longValue();
    }

    public void setLoginTime(long loginTime)
    {
        // Boxes the time as a Long so getNumericAttribute can read it back as a Number.
        this.setAttribute(LOGIN_TIME, new Long(loginTime));
    }

    public void setChecksum(String checksum) {
        this.setAttribute(CHECK_SUM, checksum);
    }

    public final String getChecksum() {
        return this.getStringAttribute(CHECK_SUM);
    }


    public String getLoginName()
    {
        return this.getStringAttribute(LOGIN_NAME);
    }
    
    public String getSingleRepositoryName()
    {
        return getStringAttribute(SINGLE_REPOSITORY_NAME);
    }

    public void setSingleRepositoryName(String singleRepositoryName)
    {
        this.setAttribute(SINGLE_REPOSITORY_NAME, singleRepositoryName);
    }

    public String getCompositeRepositoryName()
    {
        return getStringAttribute(COMPOSITE_REPOSITORY_NAME);
    }

    public void setCompositeRepositoryName(String compositeRepositoryName)
    {
        this.setAttribute(COMPOSITE_REPOSITORY_NAME, compositeRepositoryName);
    }
    /**
     * Attribute keys used by the accessors above; changing a key's text changes where its value is
     * stored.
     */
    static public final String LOGIN_NAME = "login-name";
    public static final String LOGIN_TIME = "login-time";
    public static final String CHECK_SUM = "check-sum";
    public static final String SINGLE_REPOSITORY_NAME = "name-of-single-repositry";
    public static final String COMPOSITE_REPOSITORY_NAME = "name-of-composite-repositry";
}
