/*
 * Runs the inherited job rules with NeoForge config reload events.
 */
package org.galderen.taczt.jobs;

class NeoForgeJobRulesTest extends JobRules {
    @Override
    Object configEvent(String modId) {
        return new NeoForgeJobsTest().configEvent(modId, true);
    }
}
