// Stand-in for Matisse's GlideEngine (com.zhihu.matisse), which no registry here serves (the real one
// needs Glide): the system picker loads its own thumbnails.
package com.zhihu.matisse.engine.impl;

import com.zhihu.matisse.engine.ImageEngine;

public class GlideEngine implements ImageEngine {
}
