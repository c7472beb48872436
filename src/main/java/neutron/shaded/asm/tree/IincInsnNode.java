/*
 * Models one IINC instruction in a method's tree form, holding a local variable index and a signed
 * increment. The node reports its kind, replays itself into a MethodVisitor and clones itself. The
 * opcode is fixed when the node is built. Replay and clone carry only the two ints plus any
 * annotations attached to the node.
 */
package neutron.shaded.asm.tree;

import java.util.Map;

import neutron.shaded.asm.MethodVisitor;
import neutron.shaded.asm.Opcodes;

/**
 * An instruction that increments a local variable by an integer value.
 */
public class IincInsnNode extends AbstractInsnNode {

    /**
     * The local variable's index.
     */
    public int var;

    /**
     * The value by which the local variable is incremented.
     */
    public int incr;

    /**
     * Constructs a new {@link IincInsnNode}.
     * 
     * @param varIndex
     *            the local variable's index.
     * @param incr
     *            the value by which the local variable must be incremented.
     */
    public IincInsnNode(final int varIndex, final int incr) {
        // IINC is the only opcode this node can carry, so the opcode is fixed here rather than
        // taken as a parameter.
        super(Opcodes.IINC);
        this.var = varIndex;
        this.incr = incr;
    }

    @Override
    public int getType() {
        return IINC_INSN;
    }

    @Override
    public void accept(final MethodVisitor methodVisitor) {
        methodVisitor.visitIincInsn(var, incr);
        // Annotations are visited after the instruction so they attach to the instruction just
        // emitted.
        acceptAnnotations(methodVisitor);
    }

    @Override
    public AbstractInsnNode clone(final Map<LabelNode, LabelNode> clonedLabels) {
        // The label map is ignored because IINC names no labels; cloneAnnotations moves this
        // node's annotations onto the fresh copy.
        return new IincInsnNode(var, incr).cloneAnnotations(this);
    }
}
