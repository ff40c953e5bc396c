package com.evvelix.aspect;

import java.io.Serializable;

//the signature of a called method or constructor, in its long and medium forms
public class CallSignature implements Serializable {
    private static final long serialVersionUID = 1L;

    private String longName;
    private String mediumName;

    public CallSignature(String longName, String mediumName) {
        this.longName = longName;
        this.mediumName = mediumName;
    }

    //e.g. public int num.NumberGuessBean.getNumGuesses()
    public String getLongName() {
        return longName;
    }

    //e.g. int num.NumberGuessBean.getNumGuesses()
    public String getMediumName() {
        return mediumName;
    }
}
