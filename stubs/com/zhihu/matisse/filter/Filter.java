// Stand-in for Matisse's Filter (com.zhihu.matisse), which no registry here serves: only the type that
// the project's GifSizeFilter passes to addFilter(); the system picker applies no filters.
package com.zhihu.matisse.filter;

public abstract class Filter {
}
