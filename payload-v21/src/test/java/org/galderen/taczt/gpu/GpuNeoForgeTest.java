/*
 * Runs the tests it inherits from GpuJobs and adds none of its own.
 */
package org.galderen.taczt.gpu;

class GpuNeoForgeTest extends GpuJobs {
}
