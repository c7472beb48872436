/*
 * Represents a MULTIANEWARRAY instruction as an array descriptor plus a dimension count. It is
 * emitted through visitMultiANewArrayInsn and then its annotations, and it is cloned with the same
 * two values. The dimension count says how many leading dimensions the instruction allocates. For
 * example, desc "[[[I" with dims 2 allocates the outer two levels and leaves the innermost arrays
 * null.
 */
package neutron.shaded.asm.tree;

import java.util.Map;

import neutron.shaded.asm.MethodVisitor;
import neutron.shaded.asm.Opcodes;

/**
 * A node that represents a MULTIANEWARRAY instruction.
 */
public class MultiANewArrayInsnNode extends AbstractInsnNode {

    /**
     * An array type descriptor (see {@link neutron.shaded.asm.Type}).
     */
    public String desc;

    /**
     * Number of dimensions of the array to allocate.
     */
    public int dims;

    /**
     * Constructs a new {@link MultiANewArrayInsnNode}.
     * 
     * @param descriptor
     *            an array type descriptor (see {@link neutron.shaded.asm.Type}).
     * @param numDimensions
     *            the number of dimensions of the array to allocate.
     */
    public MultiANewArrayInsnNode(final String descriptor, final int numDimensions) {
        // No check ties dims to the number of leading '[' characters in desc here, so the two
        // values are stored exactly as passed.
        super(Opcodes.MULTIANEWARRAY);
        this.desc = descriptor;
        this.dims = numDimensions;
    }

    @Override
    public int getType() {
        return MULTIANEWARRAY_INSN;
    }

    @Override
    public void accept(final MethodVisitor methodVisitor) {
        methodVisitor.visitMultiANewArrayInsn(desc, dims);
        acceptAnnotations(methodVisitor);
    }

    @Override
    public AbstractInsnNode clone(final Map<LabelNode, LabelNode> clonedLabels) {
        // Labels play no part in this instruction, so the clone needs only desc, dims and the
        // copied annotations.
        return new MultiANewArrayInsnNode(desc, dims).cloneAnnotations(this);
    }
}
