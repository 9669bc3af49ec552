package com.valrilio.orbble;

public final class R {

    private R() {}

}
