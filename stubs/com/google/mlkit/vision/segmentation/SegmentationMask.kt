/*
 * Stand-in for ML Kit's SegmentationMask (no registry here serves ML Kit): one float per pixel,
 * width × height values in the buffer.
 */
package com.google.mlkit.vision.segmentation

import java.nio.ByteBuffer

class SegmentationMask(val buffer: ByteBuffer, val width: Int, val height: Int)
