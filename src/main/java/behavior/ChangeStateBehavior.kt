package behavior

import math.Vector2

/**
 * Goes to a path node, optionally at an offset from it; strict keeps the facing while walking.
 */
class ChangeStateBehavior(node: Int, offset: Vector2? = null, strict: Boolean = false) :
    MoveBehavior(node, if (offset != null) Mode.MOVE_OFFSET else Mode.MOVE) {
    init {
        // The offset is only read in MOVE_OFFSET mode, which the constructor picks whenever an
        // offset is given.
        if (offset != null) setOffset(offset)
        setStrict(strict)
    }
}
