/*
 * Subclass of ChunkBase that adds no fields or methods of its own.
 */
package unnamed;

public class Placeholder extends ChunkBase {
}
