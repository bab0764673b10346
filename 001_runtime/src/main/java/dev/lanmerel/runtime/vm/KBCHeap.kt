package dev.lanmerel.runtime.vm

import dev.lanmerel.bytecode.LanmerelBundle

/** An instance of a type of the bundle's type pool. */
public class KBCObject(public val typeIndex: Int, internal val fields: Array<Any?>) {
    override fun toString(): String = "KBCObject(type=$typeIndex, fields=${fields.contentToString()})"
}

/** Allocates bundle objects and reads and writes their fields. */
internal class KBCHeap {
    fun allocate(typeIdx: Int, bundle: LanmerelBundle): KBCObject =
        KBCObject(typeIdx, arrayOfNulls(bundle.typePool[typeIdx].fieldCount))

    fun getField(obj: KBCObject, fieldIdx: Int): Any? = obj.fields[fieldIdx]

    fun setField(obj: KBCObject, fieldIdx: Int, value: Any?) {
        obj.fields[fieldIdx] = value
    }

    fun copyObject(obj: KBCObject): KBCObject = KBCObject(obj.typeIndex, obj.fields.copyOf())
}
