/*
 * Runs the JobRules tests with config objects that FabricJobsTest builds, always with the reload
 * flag set.
 */
package org.galderen.taczt.jobs;

class FabricJobRulesTest extends JobRules {
    @Override
    Object configEvent(String modId) throws ReflectiveOperationException {
        return new FabricJobsTest().configEvent(modId, true);
    }
}
