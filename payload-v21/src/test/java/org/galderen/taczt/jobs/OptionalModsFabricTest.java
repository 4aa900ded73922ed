/*
 * Inherits every optional-mod job unchanged, giving one loader's test run its own class.
 */
package org.galderen.taczt.jobs;

class OptionalModsFabricTest extends OptionalModJobs {
}
