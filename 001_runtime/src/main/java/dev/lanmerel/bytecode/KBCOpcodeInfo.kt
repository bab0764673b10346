/*
 * Maps each opcode byte the interpreter knows to its name and operand length, so code can name an
 * opcode or step over its operands without a switch over every opcode. The table is built once,
 * when the object is first used, and is only read after that. Bytes with no entry, such as 0x0F or
 * 0x39, return null from a lookup.
 */
package dev.lanmerel.bytecode

/**
 * Name and operand length of every opcode the interpreter executes. [operandByteCount] is the
 * number of bytes after the opcode byte, or [VARIABLE] where the length depends on the operands.
 */
public data class KBCOpcodeDescriptor(val name: String, val operandByteCount: Int)

/**
 * Lengths count only the bytes after the opcode. LOAD_INT lists 5, so the next instruction starts
 * 6 bytes after its opcode byte. NOP and POP_HANDLER list 0, so the next opcode follows at once.
 */
public object KBCOpcodeInfo {
    /**
     * Operand length for opcodes whose operand bytes are counted from their own operands. A caller
     * stepping through code must handle it separately, since adding -1 to the pc would move it
     * backwards.
     */
    public const val VARIABLE: Int = -1

    /**
     * Each entry is written as opcode to (name to length) and becomes a map entry keyed by
     * op.toByte(). Values above 0x7F wrap to negative bytes: COMPOSE_CALL at 0x80 is stored under
     * -128 and DEBUG_PRINT at 0xF0 under -16. A lookup must therefore use the signed byte as read
     * from code, not an unsigned Int. Every key in the list is distinct, so associate drops no
     * entry.
     */
    public val descriptors: Map<Byte, KBCOpcodeDescriptor> = listOf(
        0x00 to ("NOP" to 0), 0x01 to ("LOAD_INT" to 5), 0x02 to ("LOAD_LONG" to 9),
        0x03 to ("LOAD_FLOAT" to 5), 0x04 to ("LOAD_DOUBLE" to 9), 0x05 to ("LOAD_TRUE" to 1),
        0x06 to ("LOAD_FALSE" to 1), 0x07 to ("LOAD_NULL" to 1), 0x08 to ("LOAD_STRING" to 3),
        0x09 to ("LOAD_UNIT" to 1), 0x0A to ("MOVE" to 2),
        0x0B to ("ADD_DOUBLE" to 3), 0x0C to ("SUB_DOUBLE" to 3), 0x0D to ("MUL_DOUBLE" to 3),
        0x0E to ("DIV_DOUBLE" to 3),
        0x10 to ("ADD_INT" to 3), 0x11 to ("SUB_INT" to 3), 0x12 to ("MUL_INT" to 3),
        0x13 to ("DIV_INT" to 3), 0x14 to ("MOD_INT" to 3), 0x15 to ("NEG_INT" to 2),
        0x16 to ("ADD_LONG" to 3), 0x17 to ("SUB_LONG" to 3), 0x18 to ("MUL_LONG" to 3),
        0x19 to ("DIV_LONG" to 3), 0x1A to ("MOD_LONG" to 3), 0x1B to ("NEG_LONG" to 2),
        0x1C to ("ADD_FLOAT" to 3), 0x1D to ("SUB_FLOAT" to 3), 0x1E to ("MUL_FLOAT" to 3),
        0x1F to ("DIV_FLOAT" to 3),
        0x20 to ("EQ" to 3), 0x21 to ("NEQ" to 3), 0x22 to ("LT" to 3), 0x23 to ("LTE" to 3),
        0x24 to ("GT" to 3), 0x25 to ("GTE" to 3), 0x26 to ("IS_IDENTICAL" to 3),
        0x27 to ("IS_NULL" to 2), 0x28 to ("IS_NOT_NULL" to 2), 0x29 to ("NOT" to 2),
        0x30 to ("JUMP" to 4), 0x31 to ("JUMP_IF_TRUE" to 5), 0x32 to ("JUMP_IF_FALSE" to 5),
        0x33 to ("JUMP_IF_NULL" to 5), 0x34 to ("JUMP_IF_NOT_NULL" to 5), 0x35 to ("RETURN" to 1),
        0x36 to ("THROW" to 1), 0x37 to ("PUSH_HANDLER" to 6), 0x38 to ("POP_HANDLER" to 0),
        0x40 to ("ALLOC_OBJECT" to 3), 0x41 to ("LOAD_FIELD" to 4), 0x42 to ("STORE_FIELD" to 4),
        0x43 to ("INVOKE_VIRTUAL" to VARIABLE), 0x44 to ("INVOKE_STATIC" to VARIABLE),
        0x45 to ("INSTANCE_OF" to 4),
        0x46 to ("BIT_OR_INT" to 3), 0x47 to ("BIT_AND_INT" to 3), 0x48 to ("BIT_XOR_INT" to 3),
        0x49 to ("SHL_INT" to 3), 0x4A to ("SHR_INT" to 3), 0x4B to ("USHR_INT" to 3),
        0x4C to ("INVOKE_FUNCTION" to VARIABLE), 0x4D to ("INVOKE_FUNCTION_SUSPEND" to VARIABLE),
        0x4E to ("NEW_DATA" to VARIABLE), 0x4F to ("COPY_DATA" to VARIABLE),
        0x50 to ("CAPABILITY_CALL" to VARIABLE), 0x51 to ("CAPABILITY_CALL_VOID" to VARIABLE),
        0x52 to ("CAPABILITY_CALL_SUSPEND" to VARIABLE), 0x53 to ("CREATE_FUNCTION_REF" to VARIABLE),
        0x54 to ("INVOKE_STDLIB" to VARIABLE), 0x55 to ("RESOLVE_VIEWMODEL" to 3),
        0x56 to ("INVOKE_SCOPED" to VARIABLE), 0x57 to ("INVOKE_SCOPED_RESULT" to VARIABLE),
        0x58 to ("INVOKE_SCOPED_PARAMS" to VARIABLE),
        0x60 to ("LIST_NEW" to 1), 0x61 to ("LIST_ADD" to 2), 0x62 to ("LIST_GET" to 3),
        0x63 to ("LIST_SIZE" to 2), 0x64 to ("LIST_FOR_EACH" to 6),
        0x68 to ("MAP_NEW" to 1), 0x69 to ("MAP_PUT" to 3), 0x6A to ("MAP_GET" to 3),
        0x70 to ("AWAIT" to 4), 0x71 to ("RESUME_RESULT" to 1), 0x72 to ("GET_EXCEPTION" to 1),
        0x73 to ("LAUNCH" to VARIABLE), 0x74 to ("ASYNC" to VARIABLE), 0x75 to ("AWAIT_ASYNC" to 2),
        0x76 to ("WITH_CONTEXT" to VARIABLE), 0x77 to ("FLOW_EMIT" to 2), 0x78 to ("FLOW_COLLECT" to 4),
        0x79 to ("COLLECT_AS_STATE" to 3), 0x7A to ("INVOKE_LAMBDA" to VARIABLE),
        0x80 to ("COMPOSE_CALL" to VARIABLE), 0x81 to ("COMPOSE_REMEMBER" to VARIABLE),
        0x82 to ("COMPOSE_STATE" to 2), 0x83 to ("COMPOSE_DERIVED" to 3),
        0x84 to ("COMPOSE_SIDE_EFFECT" to VARIABLE), 0x85 to ("COMPOSE_LAUNCHED_EFFECT" to VARIABLE),
        0x86 to ("COMPOSE_DISPOSABLE_EFFECT" to VARIABLE), 0x87 to ("COMPOSE_AMBIENT_READ" to 3),
        0x88 to ("COMPOSE_KEY" to 3),
        0x90 to ("STRING_CONCAT" to VARIABLE), 0x91 to ("STRING_LENGTH" to 2),
        0x92 to ("STRING_SUBSTRING" to 4), 0x93 to ("INT_TO_STRING" to 2),
        0xA0 to ("CHECK_CAST" to 4), 0xA1 to ("SAFE_CAST" to 4),
        0xA2 to ("TO_INT" to 2), 0xA3 to ("AS_INT" to 2), 0xA4 to ("TO_LONG" to 2), 0xA5 to ("AS_LONG" to 2),
        0xA6 to ("TO_FLOAT" to 2), 0xA7 to ("AS_FLOAT" to 2), 0xA8 to ("TO_DOUBLE" to 2),
        0xA9 to ("AS_DOUBLE" to 2), 0xAA to ("TO_BOOLEAN" to 2), 0xAB to ("AS_BOOLEAN" to 2),
        0xB0 to ("COMPOSABLE_CALL" to VARIABLE), 0xB1 to ("CONSTRUCT_JVM" to VARIABLE),
        0xF0 to ("DEBUG_PRINT" to 1), 0xF1 to ("DEBUG_NOP" to 0),
    ).associate { (op, d) -> op.toByte() to KBCOpcodeDescriptor(d.first, d.second) }
}
