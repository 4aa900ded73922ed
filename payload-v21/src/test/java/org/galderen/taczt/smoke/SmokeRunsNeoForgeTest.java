package org.galderen.taczt.smoke;

class SmokeRunsNeoForgeTest extends SmokeRuns {
    @Override
    String loader() {
        return "neoforge";
    }
}
