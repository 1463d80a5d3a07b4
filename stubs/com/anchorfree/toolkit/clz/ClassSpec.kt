// Stand-in for the SDK core's ClassSpec: names a class that the host creates by reflection.
package com.anchorfree.toolkit.clz

class ClassSpec<T> private constructor(val className: String) {

    companion object {
        @JvmStatic
        fun <T> createClassSpec(clz: Class<T>): ClassSpec<T> = ClassSpec(clz.name)
    }
}
