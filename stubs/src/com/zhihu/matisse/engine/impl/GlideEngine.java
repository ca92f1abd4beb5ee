// Stand-in for Matisse (com.zhihu.matisse.engine.impl.GlideEngine), which Maven Central doesn't
// serve: the engine Matisse's own gallery loads thumbnails with. The system's picker that stands
// in for that gallery loads its own, so this only names the choice.
package com.zhihu.matisse.engine.impl;

public class GlideEngine {
}
