package com.priratec.app;

/**
 * Stand-in for the licence activation server, which can't be had here. It always refuses,
 * whatever the key: no key is made or accepted anywhere in this project.
 */
class LicenseServer {

    /**
     * The server's answer. On an acceptance the dates are in LicenseKeyBL.getDateFromStr's form.
     */
    static class Answer {
        boolean accepted;
        String activatedAt;
        String expiresAt;
    }

    /**
     * Asks the server to activate licenseKey for username; blocking, so call it off the main
     * thread.
     */
    static Answer activate(String username, String licenseKey) {
        return new Answer();
    }
}
