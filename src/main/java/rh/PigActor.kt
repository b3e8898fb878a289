package rh

import landscape.LandscapeView
import village.life.VillageActor

/**
 * The pig: lies in its sty behind the house.
 */
class PigActor(landscapeView: LandscapeView) : VillageActor(landscapeView, "pig") {
    companion object {
        /**
         * Node 16 lies on the walkway 15–16–17 behind the house.
         */
        const val HOME_NODE = 16
    }
}
