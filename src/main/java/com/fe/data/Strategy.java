package com.fe.data;

public class Strategy extends Contract {
    /**
     * The only state added to Contract. It stays null until set.
     */
    private String svalue = null;

    /**
     * @return the svalue
     */
    public String getSvalue() {
        return svalue;
    }

    /**
     * @param svalue the svalue to set
     */
    public void setSvalue(String svalue) {
        this.svalue = svalue;
    }
}
