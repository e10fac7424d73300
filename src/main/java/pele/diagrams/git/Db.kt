/*
 * Builds a GitModel by replaying a parsed gitGraph AST against an in-memory repository. populate
 * and parseStatement turn each AST statement into a DB record and pass it to a GitDbParseProvider.
 * buildGit supplies a provider whose closures change shared locals in statement order: the commit
 * map, branch heads, current branch, head commit and sequence counter. Invalid operations stop
 * with a semantic PeleError, while a reused plain commit id only adds a warning. After the replay,
 * branches are sorted by order and titles are normalized, and then the model is assembled.
 */
package pele.diagrams.git

import pele.PeleError
import pele.PeleErrorCode
import pele.PeleErrorInfo
import pele.js.JsRegExp
import pele.js.jsImul
import pele.js.jsPadStart
import pele.js.jsParseFloat
import pele.js.jsReplace
import pele.js.jsSlice
import pele.js.toInt32
import pele.js.toUint32

// Git statement population and commit model building.

private fun fail(message: String): Nothing =
    throw PeleError(message, PeleErrorCode.SEMANTIC, PeleErrorInfo("gitGraph"))

/**
 * Unrecognized or misspelled names fall back to NORMAL instead of failing.
 */
private fun typeCode(name: String): Int = when (name) {
    "REVERSE" -> commitType.REVERSE
    "HIGHLIGHT" -> commitType.HIGHLIGHT
    else -> commitType.NORMAL
}

/** Route AST statements to a parse provider (populate). */
fun populate(ast: GitGraphAst, db: GitDbParseProvider) {
    // A null or empty direction keeps the provider's current direction, which buildGit starts at
    // LR.
    if (!ast.dir.isNullOrEmpty()) db.setDirection(checkNotNull(ast.dir))
    // Statements are applied strictly in source order, because each one depends on the branch and
    // head left by the ones before it.
    ast.statements.forEach { parseStatement(it, db) }
}

/** Route a single statement to the matching provider method. */
fun parseStatement(statement: StatementAst, db: GitDbParseProvider) {
    // Absent fields get defaults here: an empty message, NORMAL type, order 0.0 and an empty merge
    // id, which merge treats as no custom id. An absent merge type stays null, and empty
    // cherry-pick tags become null so that the default cherry-pick tag is generated.
    when (statement) {
        is CommitAst -> db.commit(CommitDB(statement.message ?: "", statement.id, statement.type?.let(::typeCode) ?: commitType.NORMAL, statement.tags))
        is BranchAst -> db.branch(BranchDB(statement.name, statement.order ?: 0.0))
        is MergeAst -> db.merge(MergeDB(statement.branch, statement.id ?: "", statement.type?.let(::typeCode), statement.tags))
        is CheckoutAst -> db.checkout(statement.branch)
        is CherryPickingAst -> db.cherryPick(
            CherryPickDB(statement.id, "", statement.parent, if (statement.tags.isEmpty()) null else statement.tags)
        )
    }
}

/** Deterministic db semantics; AST + opaque config -> GitModel. */
fun buildGit(
    ast: GitGraphAst,
    config: Map<String, Any?>,
    title: String?,
): GitModel {
    // Options are read loosely: a missing gitGraph section, a non-string name or a non-Double
    // order (an integer, for example) fall back to main and 0.0.
    val git = config["gitGraph"] as? Map<*, *>
    val mainName = (git?.get("mainBranchName") as? String) ?: "main"
    val mainOrder = (git?.get("mainBranchOrder") as? Double) ?: 0.0

    // Insertion-ordered maps keep statement order; putting an existing key again replaces the
    // value but keeps its original position.
    val commits = LinkedHashMap<String, GitCommit>()
    // Maps each branch name to the id of its head commit, or to null until the branch has one; the
    // main branch exists from the start.
    val branches = LinkedHashMap<String, String?>().apply { put(mainName, null) }
    val orders = LinkedHashMap<String, Double?>().apply { put(mainName, mainOrder) }
    val warnings = mutableListOf<String>()
    var direction = "LR"
    var head: GitCommit? = null
    var currentBranch = mainName
    // Incremented once per created commit; ids are generated before the increment, so a generated
    // id's prefix equals that commit's seq.
    var seq = 0

    // Hash-based id derived from the sequence number; the salt is bumped until the id is unused.
    fun nextId(): String {
        // For seq 0 the salt starts at 1, and the candidate is 0- followed by seven hex digits:
        // the hash is zero-padded to eight digits and its last digit is dropped.
        var salt = seq + 1.0
        while (true) {
            val hex = java.lang.Long.toHexString(toUint32(jsImul(toInt32(salt), toInt32(2654435761.0))).toLong())
            val candidate = "$seq-" + hex.jsPadStart(8, "0").jsSlice(0, 7)
            if (!commits.containsKey(candidate)) return candidate
            // On a collision the salt advances by the same multiplier and the loop retries; the
            // seq prefix stays the same.
            salt += 2654435761.0
        }
    }

    // Records a commit as the new head of the current branch.
    val innerAdd: (GitCommit) -> Unit = { commit ->
        head = commit
        commits[commit.id] = commit
        branches[currentBranch] = commit.id
    }

    // Switching to a branch that has no commits sets head to null, so the next commit on it gets
    // no parents.
    val checkoutBranch: (String) -> Unit = { branch ->
        if (!branches.containsKey(branch)) {
            fail("Trying to checkout branch which is not yet created. (Help try using \"branch $branch\")")
        }
        currentBranch = branch
        val id = branches[branch]
        head = if (id.isNullOrEmpty()) null else commits[id]
    }

    val provider = object : GitDbParseProvider {
        override fun setDirection(dir: String) { direction = dir }

        override fun commit(commit: CommitDB) {
            val customId = commit.id
            val tags = commit.tags
            // The parent is the head at call time, which any earlier checkout or branch statement
            // has already moved to the current branch's head.
            val current = head
            val newCommit = GitCommit(
                id = if (customId.isNullOrEmpty()) nextId() else customId,
                message = commit.msg,
                seq = seq++,
                type = commit.type,
                tags = tags?.toMutableList() ?: mutableListOf<String>(),
                parents = if (current == null) emptyList<String>() else listOf(current.id),
                branch = currentBranch,
            )
            // A reused id only adds a warning; innerAdd then overwrites the earlier commit stored
            // under that id.
            if (commits.containsKey(newCommit.id)) {
                warnings.add("Commit ID ${newCommit.id} already exists")
            }
            innerAdd(newCommit)
        }

        // A new branch forks from the current head, or starts empty if there is none. It is
        // checked out at once, so later commits land on it.
        override fun branch(branch: BranchDB) {
            if (branches.containsKey(branch.name)) {
                fail("Trying to create an existing branch. (Help: Either use a new name if you want create a new branch or try using \"checkout ${branch.name}\")")
            }
            branches[branch.name] = head?.id
            orders[branch.name] = branch.order
            checkoutBranch(branch.name)
        }

        override fun merge(merge: MergeDB) {
            val otherBranch = merge.branch
            val customId = merge.id
            // Both heads are looked up through branch pointers. fail returns Nothing, so each null
            // check below lets later code treat these commits as non-null.
            val currentCommit = (branches[currentBranch]).let { if (it.isNullOrEmpty()) null else commits[it] }
            val otherCommit = (branches[otherBranch]).let { if (it.isNullOrEmpty()) null else commits[it] }
            // Rejects a current branch whose head commit was made on the branch being merged, for
            // example a branch just created from it with no commits of its own.
            if (currentCommit != null && otherCommit != null && currentCommit.branch == otherBranch) {
                fail("Cannot merge branch '$otherBranch' into itself.")
            }
            if (currentBranch == otherBranch) {
                fail("Incorrect usage of \"merge\". Cannot merge a branch to itself")
            }
            if (currentCommit == null) {
                fail("Incorrect usage of \"merge\". Current branch ($currentBranch)has no commits")
            }
            if (!branches.containsKey(otherBranch)) {
                fail("Incorrect usage of \"merge\". Branch to be merged ($otherBranch) does not exist")
            }
            if (otherCommit == null) {
                fail("Incorrect usage of \"merge\". Branch to be merged ($otherBranch) has no commits")
            }
            if (currentCommit === otherCommit) {
                fail("Incorrect usage of \"merge\". Both branches have same head")
            }
            // Unlike for plain commits, a reused custom merge id is an error.
            if (customId.isNotEmpty() && commits.containsKey(customId)) {
                fail("Incorrect usage of \"merge\". Commit with id:$customId already exists, use different custom id")
            }
            // The merge commit's first parent is the current head and its second is the merged
            // branch's head; customId records whether the id came from the statement.
            innerAdd(
                GitCommit(
                    id = if (customId.isNotEmpty()) customId else nextId(),
                    message = "merged branch $otherBranch into $currentBranch",
                    seq = seq++,
                    type = commitType.MERGE,
                    parents = if (head == null) emptyList<String>() else listOf(head!!.id, branches[otherBranch] ?: ""),
                    branch = currentBranch,
                    tags = merge.tags?.toMutableList() ?: mutableListOf<String>(),
                    customType = merge.type,
                    customId = customId.isNotEmpty(),
                )
            )
        }

        override fun cherryPick(cherryPick: CherryPickDB) {
            val sourceId = cherryPick.id
            val targetId = cherryPick.targetId
            val tags = cherryPick.tags
            val parentCommitId = cherryPick.parent

            val sourceCommit = if (sourceId.isNullOrEmpty()) null else commits[sourceId]
            if (sourceCommit == null) {
                fail("Incorrect usage of \"cherryPick\". Source commit id should exist and provided")
            }
            // A parent, when given, must be one of the source's direct parents. For merge sources
            // a parent is required, to name which side is picked.
            if (!parentCommitId.isNullOrEmpty() && !sourceCommit.parents.contains(parentCommitId)) {
                fail("Invalid operation: The specified parent commit is not an immediate parent of the cherry-picked commit.")
            }
            if (sourceCommit.type == commitType.MERGE) {
                if (parentCommitId.isNullOrEmpty()) {
                    fail("Incorrect usage of cherry-pick: If the source commit is a merge commit, an immediate parent commit must be specified.")
                }
            }
            // An existing target id ends the call silently, before the branch checks below.
            if (targetId.isNotEmpty() && commits.containsKey(targetId)) {
                return
            }
            if (sourceCommit.branch == currentBranch) {
                fail("Incorrect usage of \"cherryPick\". Source commit is already on current branch")
            }
            val currentCommitId = branches[currentBranch]
            if (currentCommitId.isNullOrEmpty() || !commits.containsKey(currentCommitId)) {
                fail("Incorrect usage of \"cherry-pick\". Current branch ($currentBranch)has no commits")
            }
            // Default tag example: picking A gives cherry-pick:A, and picking a merge source with
            // parent P gives cherry-pick:A|parent:P. Supplied tags only lose their empty strings.
            innerAdd(
                GitCommit(
                    id = nextId(),
                    message = "cherry-picked ${sourceCommit.message} into $currentBranch",
                    seq = seq++,
                    type = commitType.CHERRY_PICK,
                    tags = tags?.filter { it.isNotEmpty() } ?: listOf("cherry-pick:${sourceCommit.id}${if (sourceCommit.type == commitType.MERGE) "|parent:$parentCommitId" else ""}"),
                    parents = if (head == null) emptyList<String>() else listOf(head!!.id, sourceCommit.id),
                    branch = currentBranch,
                )
            )
        }

        override fun checkout(branch: String) = checkoutBranch(branch)
    }

    // Replays every statement through the provider and changes the locals above, so sorting and
    // model assembly must come after this call.
    populate(ast, provider)

    // Branch names sorted by order; branches without an order fall back to
    // parseFloat("0.<index>"). The sort is stable, so ties keep insertion order.
    val branchName: List<String> = orders.entries.mapIndexed { i, (name, order) ->
        name to (order ?: jsParseFloat("0.$i"))
    }.sortedWith(Comparator { a, b ->
        val d = a.second - b.second
        // NaN differences compare as equal. Example: main 0.0, feat 1.0 and dev 2.0 sort to main,
        // feat, dev.
        when {
            d.isNaN() -> 0
            d < 0 -> -1
            d > 0 -> 1
            else -> 0
        }
    }).map { it.first }

    val astTitle = ast.title
    // A non-empty title from the diagram source takes precedence over the caller's title.
    val diagramTitle = if (astTitle.isNullOrEmpty()) title else astTitle
    val accTitle = ast.accTitle
    // Empty accessibility values become null. The title loses only its leading whitespace, because
    // the pattern is anchored and has no multiline flag.
    val accTitleVal = if (accTitle.isNullOrEmpty()) null else accTitle.jsReplace(RE_LEADING, "")
    val accDescr = ast.accDescr
    // Each newline together with its following indentation becomes a single newline, so "a\n    b"
    // becomes "a\nb".
    val accDescrVal = if (accDescr.isNullOrEmpty()) null else accDescr.jsReplace(RE_INDENT, "\n")

    return GitModel(
        "gitGraph",
        diagramTitle,
        accTitleVal,
        accDescrVal,
        direction,
        commits,
        branches,
        branchName,
        currentBranch,
        head,
        warnings,
    )
}

private val RE_LEADING = JsRegExp("^\\s+", "g")
private val RE_INDENT = JsRegExp("\\n\\s+", "g")
