/*
 * Runs the four IrisJobs tests it inherits, with nothing added or overridden.
 */
package org.galderen.taczt.gpu;

class IrisNeoForgeTest extends IrisJobs {
}
