package org.galderen.taczt.weavetest;

// A target class for the weaving test.
public class Greeter {
    public String greet() {
        return "plain";
    }
}
