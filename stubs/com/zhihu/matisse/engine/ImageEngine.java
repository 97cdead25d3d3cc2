// Stand-in for Matisse's ImageEngine (com.zhihu.matisse), which no registry here serves: the system
// picker draws its own thumbnails, so no loading methods are needed.
package com.zhihu.matisse.engine;

public interface ImageEngine {
}
