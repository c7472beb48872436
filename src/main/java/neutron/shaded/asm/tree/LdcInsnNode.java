/*
 * Wraps one LDC instruction, holding the pushed constant as an untyped Object. It replays the
 * constant through visitLdcInsn and then visits its annotations.
 */
package neutron.shaded.asm.tree;

import java.util.Map;

import neutron.shaded.asm.MethodVisitor;
import neutron.shaded.asm.Opcodes;

/**
 * A node that represents a LDC instruction.
 */
public class LdcInsnNode extends AbstractInsnNode {

    /**
     * The constant to be loaded on the stack.
     */
    public Object cst;

    /**
     * Constructs a new {@link LdcInsnNode}.
     * 
     * @param value
     *            the constant to be loaded on the stack.
     */
    public LdcInsnNode(final Object value) {
        super(Opcodes.LDC);
        this.cst = value;
    }

    @Override
    public int getType() {
        return LDC_INSN;
    }

    @Override
    public void accept(final MethodVisitor methodVisitor) {
        methodVisitor.visitLdcInsn(cst);
        acceptAnnotations(methodVisitor);
    }

    @Override
    public AbstractInsnNode clone(final Map<LabelNode, LabelNode> clonedLabels) {
        // The copy refers to the same cst object as this node, and the label map goes unused
        // because LDC has no jump targets.
        return new LdcInsnNode(cst).cloneAnnotations(this);
    }
}
