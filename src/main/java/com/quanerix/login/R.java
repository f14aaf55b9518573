package com.quanerix.login;

public final class R {
    private R() {
    }
}
