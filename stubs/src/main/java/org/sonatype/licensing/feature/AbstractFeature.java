// Stand-in for the host program's licensing API (not the real one): a licensed feature; nothing here checks it.
package org.sonatype.licensing.feature;

public abstract class AbstractFeature
{
}
