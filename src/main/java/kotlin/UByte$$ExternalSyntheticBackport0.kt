/*
 * Combines values into hash codes by repeated multiply-by-31-and-add, and renders a class name
 * with semicolon-separated field names and their values as text.
 */
package kotlin

object `UByte$$ExternalSyntheticBackport0` {
    @JvmStatic
    fun m(i: Int, o: Any?, o2: Any?): Int {
        // Null arguments add 0 through Kotlin's nullable hashCode; i=1 with hashes 2 and 3 gives
        // 31*(31+2)+3=1026.
        return 31 * (31 * i + o.hashCode()) + o2.hashCode()
    }

    @JvmStatic
    fun m(l: Long, l2: Long, l3: Long, o: Any?): Int {
        return 31 * (31 * (31 * l.hashCode() + l2.hashCode()) + l3.hashCode()) + o.hashCode()
    }

    @JvmStatic
    fun m(obj: Any?, obj2: Any?): Int {
        return obj.hashCode() * 31 + obj2.hashCode()
    }

    @JvmStatic
    fun m(fields: Array<Any?>, clazz: Class<*>, rawFields: String): String {
        // Split the way java.lang.String.split does, dropping trailing empty entries
        val names = if (rawFields.isEmpty()) arrayOf<String>() else rawFields.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val stringBuilder = StringBuilder()
        stringBuilder.append(clazz.simpleName)
        stringBuilder.append("[")
        var index = 0
        while (index < names.size) {
            stringBuilder.append(names[index])
			stringBuilder.append("=")
			// Values pair with names by position, so fields needs at least one entry per name;
			// "x;y" with 1, 2 on class Point gives "Point[x=1, y=2]".
			stringBuilder.append(fields[index])
            if (index != names.size - 1) {
                stringBuilder.append(", ")
            }
            index ++
        }
        stringBuilder.append("]")
        return stringBuilder.toString()
    }

}
