/*
 * Concrete JUnit class that runs every job defined in GpuJobs.
 */
package org.galderen.taczt.gpu;

class GpuFabricTest extends GpuJobs {
}
