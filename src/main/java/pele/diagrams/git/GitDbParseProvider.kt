/*
 * Callback target for replayed gitGraph statements, with one method per statement kind.
 */
package pele.diagrams.git

interface GitDbParseProvider {
    fun setDirection(dir: String)
    fun commit(commit: CommitDB)
    fun branch(branch: BranchDB)
    fun merge(merge: MergeDB)
    fun cherryPick(cherryPick: CherryPickDB)
    fun checkout(branch: String)
}
