package app;

import com.ixledex.io.log.Log;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;
import com.ixledex.util.Trees;

import ixledex.tool.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.CheckoutCommand;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.CreateBranchCommand;
import org.eclipse.jgit.api.DeleteBranchCommand;
import org.eclipse.jgit.api.DeleteTagCommand;
import org.eclipse.jgit.api.GarbageCollectCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.InitCommand;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.LogCommand;
import org.eclipse.jgit.api.MergeCommand;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.RmCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.TagCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.ProgressMonitor;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;

/**
 * Wrapper class for a Git repository. This abstracts away the jgit library implementation and encapsulates
 * low level repository manipulations. One {@code GitRepo} instance represents one local repository directory
 * on disk.
 */
public final class GitRepo {

    private static final String TAG_PREFIX = "refs/tags/";
    private static final String BRANCH_PREFIX = "refs/heads/";
    private static final String REMOTE_PREFIX = "refs/remotes/";
    private static String defaultBranch= "master";

    private static final String HEAD_REF = "HEAD";

    private static final String INITIAL_MESSAGE = "Initial commit";

    /** Temporary branch used during a {@link #squash} operation to accumulate the result */
    private static final String SQUASHING_TAG = "squashing";

    /** Temporary branch marking the head of the squashed output during a {@link #squash} operation */
    private static final String SQUASHED_TAG = "squashed";

    /**
     * @return {@link InitialCommitSource} implementation that creates a README file as initial commit.
     */
    private static InitialCommitSource defaultInitializer() {
        return new InitialCommitSource() {
            @Override
            public final boolean wantsInitialCommit() { return true; }
            @Override
            public final String createInitialCommit(final File directory) throws IOException {
                Files.createFile(new File(directory, "README.txt").toPath());
                return INITIAL_MESSAGE;
            }
        };
    }

    /** Local repository directory */
    private final File directory;
    /** jgit low level {@link Git} instance */
    private Git git;
    /** jgit low level {@link Repository} instance */
    private Repository repository;
    /** Identity to use for committing and tagging. Must be set */
    private PersonIdent identity;
    /** {@code true} if repository opened */
    private boolean open;

    public GitRepo(final File path) {
        directory = path;
        // This resets every field to the closed state. repository is still null here, and the
        // exception that causes is swallowed in close().
        close();
    }

    /**
     * Closes resources associated with this repository. Closes the connection to the repository on disk.
     */
    public final void close() {
        git = null;
        // Any failure, including a null repository, is ignored, so close() can be called
        // repeatedly.
        try {
            repository.close();
        } catch (Throwable t) {
        }
        repository = null;
        identity = null;
        open = false;
    }

    /**
     * Opens the repository. Creates a new repository on disk if there is no GIT repository held within it. Calls
     * {@link InitialCommitSource#createInitialCommit(File)} if needed. Must be closed with a call to
     * {@link #close()}.
     * @param initializer decides on and creates the initial commit of a new repository
     * @throws AssetException if the repository cannot be opened or created
     */
    public final void open(final InitialCommitSource initializer) throws AssetException {
        if (git != null) {
            return;
        }
        try {
            boolean init = false;
            try {
                git = Git.open(this.directory);
            } catch (@SuppressWarnings("unused") final RepositoryNotFoundException turtle) {
                final InitCommand initRepo = Git.init();
                initRepo.setDirectory(directory);
                initRepo.setBare(false);
                git = initRepo.call();

                init = true;
            }

            repository = git.getRepository();

            // The initial commit is made only for a newly created repository. setIdentity must
            // have been called first, or commitAs rejects the missing identity.
            if (init && initializer.wantsInitialCommit()) {
                final String message = initializer.createInitialCommit(this.directory);
                // commitAt commits only staged changes, so the initializer's new files are staged
                // first.
                stageChanges();
                commitAt(message, false, new Date());
            }
            open = true;
        } catch (final Exception t) {
            throw wrapException(t);
        }
    }

    /**
     * @return {@code true} if repository has been opened for use.
     */
    public final boolean isOpen() {
        return git != null && open;
    }

    private File getDirectory() {
        return directory;
    }

    /**
     * @param personName name used for committing and tagging
     * @param email e-mail address used for committing and tagging
     */
    public final void setIdentity(final String personName, final String email) {
        identity = new PersonIdent(personName, email);
    }

    /**
     * @return low level jgit {@link Status} instance
     * @throws AssetException if the status cannot be read
     */
    private Status status() throws AssetException {
        try {
            return git.status().call();
        } catch (Throwable t) {
            throw wrapException(t);
        }
    }

    /**
     * @return {@code true} if the checked out branch contains no staged or unstaged changes.
     * @throws AssetException if the status cannot be read
     */
    public final boolean isClean2() throws AssetException {
        return status().isClean();
    }

    /**
     * Stages all changes to repository including additions, modifications and deletions.
     * @throws AssetException if staging fails
     */
    public final void stageChanges() throws AssetException {
        try {
            final Status status = status();
            if (status.isClean()) {
                return;
            }

            final Set<String> untracked = status.getUntracked();
            final Set<String> modified = status.getModified();
            // Additions and modifications are staged with add. Deleted files are staged separately
            // with rm.
            if (!untracked.isEmpty() || !modified.isEmpty()) {
                final AddCommand add = git.add();
                for (final String path : untracked) {
                    add.addFilepattern(path);
                }
                for (final String path : modified) {
                    add.addFilepattern(path);
                }
                add.call();
            }
            final Set<String> missing = status.getMissing();
            if (!missing.isEmpty()) {
                final RmCommand rm = git.rm();
                for (final String path : missing) {
                    rm.addFilepattern(path);
                }
                rm.call();
            }
        } catch (Throwable t) {
            throw wrapException(t);
        }
    }

    /**
     * @param message commit message
     * @return jgit {@link RevCommit} of the added commit
     * @throws AssetException if the commit fails
     */
    private RevCommit commitNow(final String message) throws AssetException {
        return commitAt(message, false, new Date());
    }

    /**
     * @param message commit message
     * @param amend if {@code true} amend previous commit instead of creating new commit
     * @param date committer date
     * @return jgit {@link RevCommit} of the added commit
     * @throws AssetException if the commit fails
     */
    public final RevCommit commitAt(final String message, final boolean amend, final Date date) throws AssetException {
        return commitAs(message, amend, identity, date);
    }

    /**
     * Commits the staged changes with the given committer identity and date. Falls back to the repository
     * identity when no identity is given.
     *
     * @param message commit message
     * @param amend if {@code true} amend previous commit instead of creating new commit
     * @param ident committer identity, may be null
     * @param date committer date
     * @return jgit {@link RevCommit} of the added commit, or null if there was nothing to commit
     * @throws AssetException if the commit fails
     */
    public final RevCommit commitAs(String message, final boolean amend, PersonIdent ident, final Date date) throws AssetException {
        try {
            // A non-amend commit on a clean tree makes no commit and returns null. An amend
            // proceeds so the message or date can still change.
            if (!amend && status().isClean())
                return null;

            if (ident == null) {
                ident = identity;
            }

            // With neither identity available, the IllegalArgumentException is wrapped as an
            // AssetException.
            if (ident == null) {
                throw new IllegalArgumentException();
            }

            // Name and email come from ident, and the time is replaced by date. Only the committer
            // is set here.
            final PersonIdent adjustedIdent = new PersonIdent(ident, date);

            final CommitCommand commit = git.commit();

            commit.setAmend(amend);
            commit.setCommitter(adjustedIdent);

            commit.setMessage(message);

            return commit.call();
        } catch (Throwable t) {
            throw wrapException(t);
        }
    }

    private boolean createTag(final RevCommit commit, final String name, final String message) throws AssetException {
        return writeTag(commit, name, message, false, this.identity);
    }

    /**
     * @param rev the commit to tag
     * @param name the tag name
     * @param message tag description message
     * @param tagger tag creator
     * @return {@code true} once the tag is written
     * @throws AssetException if tagging fails
     */
    private boolean createTagAs(final RevCommit rev, final String name, final String message,
            final PersonIdent tagger) throws AssetException {
        return writeTag(rev, name, message, false, tagger);
    }

    private boolean replaceTag(final RevCommit rev, final String name, final String message) throws AssetException {
        return forceTag(rev, name, message, this.identity);
    }

    public final boolean forceTag(final RevCommit rev, final String name, final String message, final PersonIdent tagger) throws AssetException {
        return writeTag(rev, name, message, true, tagger);
    }

    private boolean writeTag(final RevCommit commit, final String name, final String message, final boolean force,
            final PersonIdent ident) throws AssetException {
        try {
            PersonIdent id = ident;
            // A null tagger falls back to the repository identity.
            if (id == null) {
                id = identity;
            }
            if (id == null) {
                throw new IllegalArgumentException();
            }

            final TagCommand tag = git.tag();

            tag.setName(name);
            tag.setMessage(message);
            tag.setTagger(id);
            tag.setObjectId(commit);
            // With force set, an existing tag of that name is moved to the commit instead of
            // failing.
            tag.setForceUpdate(force);

            tag.call();
            return true;
        } catch (Throwable t) {
            throw wrapException(t);
        }
    }

    public final boolean deleteTag(final String name) throws AssetException {
        try {
            final DeleteTagCommand tag = git.tagDelete();

            tag.setTags(name);

            // The list of deleted tags is not checked; true only means the call completed.
            tag.call();

            return true;
        } catch (Throwable t) {
            throw wrapException(t);
        }
    }

    public final Array<String> listTags() throws AssetException {
        try {
            final List<Ref> refs = git.tagList().call();

            final Array<String> out = new Array<String>();

            for (final Ref t : refs) {
                String name = t.getName();
                // The prefix is stripped so names can be passed back to tagRef, getTag and
                // getTagCommit.
                if (name.startsWith(TAG_PREFIX)) {
                    name = name.substring(TAG_PREFIX.length());
                }
                out.add(name);
            }
            return out;
        } catch (Throwable t) {
            throw wrapException(t);
        }
    }

    public final RevTag getTag(final String name) throws AssetException {
        try {
            final Ref ref = tagRef(name);
            if (ref == null)
                return null;

            final RevWalk walk = new RevWalk(repository);

            // The ref must point at an annotated tag object. A missing ref gives null before this
            // point.
            final RevTag tag = walk.parseTag(ref.getObjectId());

            return tag;
        } catch (Throwable t) {
            throw wrapException(t);
        }
    }

    /**
     * Create a new branch pointing at the given commit.
     *
     * @param branchName the name of the new branch
     * @param commit to use as the branch head
     * @param checkout whether to check out the branch to use it for work
     * @param force whether to overwrite an existing branch
     *
     * @return {@code true} once the branch is created
     * @throws AssetException if the branch cannot be created or checked out
     */
    public final boolean createBranch(final String branchName, final RevCommit commit, final boolean checkout,
            final boolean force)
            throws AssetException {
        try {
            final CreateBranchCommand branch = git.branchCreate();
            branch.setName(branchName);
            // A null commit leaves the start point to jgit, which uses HEAD.
            if (commit != null) {
                branch.setStartPoint(commit);
            }
            branch.setForce(force);
            branch.call();

            if (checkout) {
                checkout(branchName);
            }
            return true;
        } catch (Throwable t) {
            throw wrapException(t);
        }
    }

    public final boolean deleteBranch(final String branchName, final boolean force) throws AssetException {
        try {
            final DeleteBranchCommand del = git.branchDelete();

            del.setBranchNames(branchName);
            // Without force, jgit refuses to delete a branch that is not merged.
            if (force) {
                del.setForce(force);
            }

            final List<String> branches = del.call();
            return branches.contains(branchName);
        } catch (Throwable t) {
            throw wrapException(t);
        }
    }

    public final Array<String> listBranches() throws AssetException {
        try {
            final ListBranchCommand branch = git.branchList();
            // ALL includes remote-tracking refs, which are skipped below.
            branch.setListMode(ListBranchCommand.ListMode.ALL);

            final List<Ref> refs = branch.call();

            final Array<String> out = new Array<String>();

            for (final Ref r : refs) {
                final String name = r.getName();

                if (name.startsWith(REMOTE_PREFIX))
                    continue;
                // A detached head is listed as "HEAD"; it is no branch (logAll resolves branch names).
                if (name.equals(HEAD_REF))
                    continue;

                if (name.startsWith(BRANCH_PREFIX)) {
                    out.add(name.substring(BRANCH_PREFIX.length()));
                } else {
                    out.add(name);
                }
            }
            return out;
        } catch (Throwable t) {
            throw wrapException(t);
        }
    }

    /**
     * @param rev commit
     * @return a {@link Array} of all branches that point to the given commit
     * @throws AssetException if the branches cannot be listed
     */
    public final Array<String> listBranchesAt(final RevCommit rev) throws AssetException {
        try {
            final ListBranchCommand branch = git.branchList();
            branch.setListMode(ListBranchCommand.ListMode.ALL);

            final List<Ref> refs = branch.call();

            final Array<String> out = new Array<String>();

            for (final Ref r : refs) {
                final RevCommit bref = resolveCommit(r);

                // Remote-tracking refs are also matched here, and they keep their full name
                // because only the local prefix is stripped.
                if (bref.equals(rev)) {
                    String branchName = r.getName();

                    if (branchName.startsWith(BRANCH_PREFIX)) {
                        branchName = branchName.substring(BRANCH_PREFIX.length());
                    }
                    out.add(branchName);
                }
            }
            return out;
        } catch (Throwable t) {
            throw wrapException(t);
        }
    }

    /**
     * Destructively resets the branch to the current commit and deletes untracked files.
     *
     * @throws AssetException if the reset fails
     */
    public final void resetHard() throws AssetException {
        try {
            final ResetCommand reset = git.reset();

            reset.setRef(HEAD_REF);
            // A HARD reset discards staged and unstaged changes to tracked files but leaves
            // untracked files. Those are deleted one by one below.
            reset.setMode(ResetCommand.ResetType.HARD);
            reset.call();

            // Remove untracked
            final Set<String> untracked = status().getUntracked();
            for (final String file : untracked) {
                FileUtils.deleteWithRetry(new File(directory, file));
            }
        } catch (Throwable t) {
            throw wrapException(t);
        }
    }

    /**
     * Jump to the given branch
     * @param branch name
     * @throws AssetException if the checkout fails
     */
    public final void checkout(final String branch) throws AssetException {
        try {
            final CheckoutCommand checkout = git.checkout();
            checkout.setName(branch);
            checkout.call();
        } catch (Throwable t) {
            throw wrapException(t);
        }
    }

    /** Checks out the target branch and merges the other branch into it. */
    @Deprecated
    private void mergeBranch(final String target, final String other) throws AssetException {
        try {
            checkout(target);
            final MergeCommand merge = git.merge();
            merge.include(branchRef(other));
            merge.call();
        } catch (Throwable t) {
            throw wrapException(t);
        }
    }

    /**
     * Destructively squash the given branch. Replays the history onto a new graph that keeps only the
     * commits that are tagged, are branch points, or are the head of the branch. Tags are moved to their
     * replayed commits. The branch is then pointed at the squashed output.
     *
     * @param branchToSquash to squash, must be the checked out master branch
     * @throws AssetException if not on master with a clean state, or if squashing fails
     */
    public final void squash(final String branchToSquash) throws AssetException {
        // Only the branch name and clean state are checked. Any branch name passes if it is the
        // checked-out one.
        if (!currentBranch().equals(branchToSquash) || !status().isClean()) {
            throw wrapException(new IllegalStateException("Must be on master and clean"));
        }

        final Tree<RevCommit> histree = buildTreeFrom(x -> x, logAll());
        if (histree.isEmpty()) {
            return;
        }

        // The head is read before any branch switching, because squashCommit moves HEAD between
        // the temporary branches.
        final RevCommit head = getBranchCommit(currentBranch());

        // tags and tagCommits are parallel arrays: index i of one matches index i of the other.
        final Array<String> tags = listTags();
        final RevCommit[] tagCommits = new RevCommit[tags.size()];
        for (int i = 0; i < tagCommits.length; i++) {
            tagCommits[i] = getTagCommit(tags.get(i));
        }

        try {
            // Visit each commit in the tree
            Trees.visit(histree, histree.get(), (node, commit) -> {
                try {
                    return squashCommit(node, commit, head, tags, tagCommits);
                } catch (AssetException | GitAPIException e) {
                    // Checked exceptions cannot leave the lambda. They are wrapped here, and
                    // wrapException unwraps an AssetException cause.
                    throw new RuntimeException(e);
                }
            });

            // Move to target branch name and fix if needed
            checkout(SQUASHED_TAG);
            createBranch(branchToSquash, null, true, true);
        } catch (Throwable t) {
            throw wrapException(t);
        } finally {
            // This runs on success and on failure. It leaves a clean tree, returns to the target
            // branch and force-deletes both temporary branches, which are unmerged.
            if (!status().isClean()) {
                resetHard();
            }
            checkout(branchToSquash);
            deleteBranch(SQUASHED_TAG, true);
            deleteBranch(SQUASHING_TAG, true);
        }
    }

    /**
     * Replays the commit of the given node onto the squashing branch if it is tagged, is the head, or
     * does not have exactly one child. Points the "squashed" branch at the output once the head is reached.
     *
     * @param node commit tree node to visit
     * @param prevCommit squashed output commit created from previous visit
     * @param head the current head commit of the branch being squashed
     * @param tags a {@link Array} of all the tag names
     * @param tagCommits the tagged commits, in the order of {@code tags}
     * @return last commit saved to the squashed output
     * @throws AssetException if a repository operation fails
     * @throws GitAPIException if replaying the commit fails
     */
    private RevCommit squashCommit(final Tree<RevCommit> node, final RevCommit prevCommit, final RevCommit head,
            final Array<String> tags, final RevCommit[] tagCommits) throws AssetException, GitAPIException {
        RevCommit outputCommit = prevCommit;

        final RevCommit commit = node.get();

        final boolean goal = commit.equals(head);

        String tagName = null;
        // Only the first tag found for a commit is carried over to its replayed commit.
        for (int i = 0, n = tagCommits.length; i < n; i++) {
            if (commit.equals(tagCommits[i])) {
                tagName = tags.get(i);
                break;
            }
        }

        // If tagged, goal, or branch point then not garbage
        final boolean notKill = tagName != null || node.getNumChilds() != 1 || goal;

        if (notKill) {
            // Set the cherry pick branch head to prevCommit
            createBranch(SQUASHING_TAG, prevCommit, true, true);
            // No staged changes
            if (!status().isClean()) {
                resetHard();
            }

            // Cherry pick to squashing branch outputCommit
            final ReplayCommand merge = new ReplayCommand(this, git.getRepository());
            if (tagName != null) {
                merge.addTaggedCommit(commit, tagName, getTag(tagName));
            } else {
                merge.addCommit(commit);
            }
            outputCommit = merge.replay();
        }

        // The squashed branch is created without checkout, so later visits continue on the
        // squashing branch.
        if (goal) {
            createBranch(SQUASHED_TAG, outputCommit, false, true);
        }
        return outputCommit;
    }

    public final String currentBranch() throws AssetException {
        try {
            return repository.getBranch();
        } catch (Throwable t) {
            throw wrapException(t);
        }
    }

    public final boolean isOnMaster() throws AssetException {
        return isMaster(currentBranch());
    }

    /**
     * This compares against the static defaultBranch name.
     */
    private boolean isMaster(final String branch) {
        return defaultBranch.equals(branch);
    }

    private Ref branchRef(final String branch) throws AssetException {
        try {
            return repository.exactRef(BRANCH_PREFIX + branch);
        } catch (Throwable t) {
            throw wrapException(t);
        }
    }

    private Ref tagRef(final String tag) throws AssetException {
        try {
            return repository.exactRef(TAG_PREFIX + tag);
        } catch (Throwable t) {
            throw wrapException(t);
        }
    }

    private RevCommit headCommit() throws AssetException {
        return getBranchCommit(currentBranch());
    }

    public final RevCommit getBranchCommit(final String branchName) throws AssetException {
        return resolveCommit(branchRef(branchName));
    }

    public final RevCommit getTagCommit(final String tagName) throws AssetException {
        final Ref ref = tagRef(tagName);
        return resolveCommit(ref);
    }

    /**
     * A null ref, such as a missing branch or tag, gives null. An annotated tag is peeled to its
     * commit.
     */
    private RevCommit resolveCommit(final Ref ref) throws AssetException {
        if (ref == null) {
            return null;
        }
        try {
            final RevWalk walk = new RevWalk(repository);
            final RevCommit head = walk.parseCommit(ref.getObjectId());

            walk.close();
            return head;
        } catch (Throwable t) {
            throw wrapException(t);
        }
    }

    public final Array<RevCommit> logAll() throws AssetException {
        try {
            final LogCommand log = git.log();
            // Every local branch and tag is a start point, so commits reachable only from a tag
            // are included. Remote-tracking refs are excluded by listBranches.
            for (final String branch : listBranches()) {
                log.add(getBranchCommit(branch));
            }
            for (final String tag : listTags()) {
                log.add(getTagCommit(tag));
            }
            final Iterable<RevCommit> logList = log.call();
            final Array<RevCommit> array = new Array<RevCommit>();
            array.addElements(logList);
            return array;
        } catch (Throwable t) {
            throw wrapException(t);
        }
    }

    private Tree<RevCommit> buildHistoryTree() throws AssetException {
        return buildTreeFrom(x -> x, logAll());
    }

    private <T> Tree<T> buildTree(final Function<RevCommit, T> f) throws AssetException {
        return buildTreeFrom(f, logAll());
    }

    public final <T> Tree<T> buildTreeFrom(final Function<RevCommit, T> f, final Iterable<RevCommit> logList) {
        // Create the map from commit to tree node
        final HashMap<RevCommit, Tree<T>> treeMap = new HashMap<>();
        for (final RevCommit commit : logList) {
            treeMap.put(commit, new Tree<T>(f.apply(commit)));
        }
        Tree<T> histree = null;
        // Build the parent/child tree based on the commit tree
        for (final Map.Entry<RevCommit, Tree<T>> entry : treeMap.entrySet()) {
            final RevCommit commit = entry.getKey();
            final Tree<T> child = entry.getValue();
            // Only the first parent is linked. A merge commit therefore hangs under its first
            // parent alone, and logAll includes every ancestor, so that parent is always in the
            // map.
            if (commit.getParentCount() > 0) {
                final Tree<T> parent = treeMap.get(commit.getParent(0));
                parent.addChild(child);
            } else {
                // A parentless commit becomes the root. If there are several, which one is
                // returned depends on map iteration order.
                histree = child;
            }
        }
        return histree;
    }

    private boolean isAncestor(final RevCommit commit, final RevCommit head) throws AssetException {
        try {
            final LogCommand log = git.log();
            log.add(head);
            // The whole history from head is walked. The result is true also when commit is head
            // itself.
            log.setMaxCount(Integer.MAX_VALUE);
            final Iterable<RevCommit> history = log.call();
            boolean match = false;
            for (final RevCommit h : history) {
                if (h.equals(commit)) {
                    match = true;
                    break;
                }
            }

            return match;
        } catch (Throwable t) {
            throw wrapException(t);
        }
    }

    private boolean isTip(final RevCommit commit) throws AssetException {
        try {
            final Iterable<RevCommit> logList = logAll();
            for (final RevCommit c : logList) {
                // A commit that is only a later parent of a merge still counts as a tip.
                if (c.getParentCount() > 0 && commit.equals(c.getParent(0))) {
                    return false;
                }
            }
            return true;
        } catch (Throwable t) {
            throw wrapException(t);
        }
    }

    /**
     * Run the garbage collector on the repository. Logs statistics to output.
     *
     * @throws AssetException if garbage collection fails
     */
    @SuppressWarnings("unused")
    private void runGc() throws AssetException {
        try {
            final GarbageCollectCommand gc = git.gc();

            gc.setProgressMonitor(new ProgressMonitor() {
                @Override
                public final void start(final int totalTasks) {
                }

                @Override
                public final void beginTask(final String title, final int totalWork) {
                    Log.printf("GC:%s(%d)\n", title, totalWork);
                }

                @Override
                public final void update(final int completed) {
                }

                @Override
                public final void endTask() {
                }

                @Override
                public final void showDuration(final boolean enabled) {
                }

                @Override
                public final boolean isCancelled() {
                    return false;
                }
            });

            // Statistics are logged before and after collection so the two can be compared.
            logGcStats(gc);
            gc.call();
            logGcStats(gc);
        } catch (Throwable t) {
            throw wrapException(t);
        }
    }

    /**
     * Log statistics of the repository objects.
     *
     * @param gc garbage collect command to read the statistics from
     */
    private void logGcStats(final GarbageCollectCommand gc) {
        try {
            final Properties stats = gc.getStatistics();
            Log.printf("GC:Stats(%d %d %d)\n",
                    stats.get("numberOfLooseObjects"),
                    stats.get("numberOfPackedObjects"),
                    stats.get("numberOfPackFiles"));
        } catch (Throwable t) {
            Log.printStack(t);
        }
    }

    private AssetException wrapException(final Throwable t) {
        if (t instanceof AssetException)
            return (AssetException) t;

        // This unwraps the RuntimeException thrown from the squash visitor and the
        // JGitInternalException from ReplayCommand, which both carry an AssetException as their
        // cause.
        if (t.getCause() instanceof AssetException)
            return (AssetException) t.getCause();

        return new AssetException(t);
    }
}
