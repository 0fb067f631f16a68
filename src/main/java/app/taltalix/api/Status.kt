package app.taltalix.api

/**
 * Status informing if a process has finished and if yes with which result.
 */
enum class Status {
    /**
     * RUNNING means not finished; SUCCESS and FAILED are final results.
     */
    RUNNING, SUCCESS, FAILED
}
