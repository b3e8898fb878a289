package moods

/**
 * Head clips that show a mood; names[1] is the long-held thinking head.
 */
object MoodAnims {
    /**
     * Order counts: names[1] must stay the thinking head.
     */
    val names = arrayOf("head/default", "head/thinking", "head/smile", "head/sad")
}
