package app;

import ixledex.editor.EditorEventDispatcher;
import ixledex.editor.Project;
import ixledex.editor.UserProfile;
import ixledex.editor.WaitDialogs;

import com.ixledex.io.log.Log;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTag;

/**
 * The versions of a project: its folder is a git repository ({@link GitRepo}) whose commits carry a
 * version and a timestamp in their message ({@link Commit}), and whose tags name validated releases.
 * <p>
 * The working branch is checked out at its newest version; an older version is checked out on a
 * detached head, and a commit made there starts a new branch named after its version. Undo goes back
 * to the version before the current one (or drops to the current one when the folder has uncommitted
 * changes), redo forward along the branch the head came from.
 */
public final class GitVersionManager {
    /**
     * The identity used when the user profile has no name or email, or an empty one; see
     * updateIdentity.
     */
    private static final String DEFAULT_NAME = "user";
    private static final String DEFAULT_EMAIL = "user@unknown.com";
    /** Generated folders of a project and the user's own file (ProjectFiles.getConfigFile), kept out of its versions. */
    private static final String IGNORED = "tmp/\nassets-build/\nuser.json\nuser.xml\n";

    private final Project project;
    private final GitRepo repo;
    /** One Commit per git commit, so that callers may compare versions by identity. */
    private final Map<AnyObjectId, Commit> commits = new HashMap<>();
    /** The release of the folder's state: sealed when it is a committed version. */
    private Release release;
    /** The branch the head was last on; redo follows it first. */
    private String lastBranch;

    /**
     * Nothing is read here: the release stays null and the cache empty until open.
     */
    public GitVersionManager(final Project project, final GitRepo repo) {
        this.project = project;
        this.repo = repo;
    }

    // ---- opening and closing

    /**
     * Opens the repository of the project folder, creating it with a first version (the folder's files,
     * a README and the ignore list of generated folders) when there is none.
     */
    public synchronized void open() throws AssetException {
        // Set before opening, so a first version committed by repo.open carries the user's name.
        updateIdentity();
        repo.open(new InitialCommitSource() {
            @Override
            public boolean wantsInitialCommit() {
                // A read-only project gets no first version.
                return !project.isReadOnly();
            }

            @Override
            public String createInitialCommit(final File directory) throws IOException {
                final File readme = new File(directory, "README.txt");
                // Files already in the folder are kept as they are; only missing ones are created,
                // the README empty.
                if (!readme.exists()) {
                    Files.createFile(readme.toPath());
                }
                final File ignore = new File(directory, ".gitignore");
                if (!ignore.exists()) {
                    Files.write(ignore.toPath(), IGNORED.getBytes(StandardCharsets.UTF_8));
                }
                // With no head, nextVersion gives the first version, 0.1.0 by its rule.
                return Commit.toDisplayString(nextVersion(null), new Timestamp());
            }
        });
        // Without this the release stays null and lastBranch unset until the next change.
        refresh();
    }

    public synchronized void close() {
        repo.close();
        // Cached versions and the release belong to this repository; clearing them makes a later
        // open parse its commits afresh.
        commits.clear();
        release = null;
    }

    // ---- versions

    /** The version the head is on, or null before the first version. */
    public synchronized Commit getLatestVersion() {
        try {
            // headCommit is null before the first commit, and toCommit turns that into null.
            return toCommit(headCommit());
        } catch (AssetException e) {
            throw fail(e);
        }
    }

    /** Every version of every branch and tag, each under the version it was made from. */
    public synchronized Tree<Commit> getVersionTree() {
        try {
            final Tree<RevCommit> history = repo.buildTreeFrom(x -> x, repo.logAll());
            final Array<Tree<Commit>> roots = new Array<>();
            // Without a history, an empty tree is returned.
            if (history != null) {
                addVersions(history, roots);
            }
            return roots.isEmpty() ? new Tree<>() : roots.get(0);
        } catch (AssetException e) {
            throw fail(e);
        }
    }

    /** Adds the versions of the node to out; a commit with no version passes its children up. */
    private void addVersions(final Tree<RevCommit> node, final Array<Tree<Commit>> out) {
        // A commit whose message holds no version is left out, but its children are kept, so it
        // does not cut the tree.
        final Commit commit = toCommit(node.get());
        if (commit == null) {
            for (final Tree<RevCommit> child : node.getChilds()) {
                addVersions(child, out);
            }
            return;
        }
        final Tree<Commit> tree = new Tree<>(commit);
        // Collected apart first, since a versionless child may hand up several subtrees.
        final Array<Tree<Commit>> children = new Array<>();
        for (final Tree<RevCommit> child : node.getChilds()) {
            addVersions(child, children);
        }
        for (final Tree<Commit> child : children) {
            tree.addChild(child);
        }
        out.add(tree);
    }

    /** True when the project folder holds no change that is not in the current version. */
    public synchronized boolean isClean() {
        try {
            return repo.isClean2();
        } catch (AssetException e) {
            throw fail(e);
        }
    }

    /**
     * Commits every change of the folder as the next version, made by the given person at the given
     * date (the user's identity when null).
     *
     * @return false when there was nothing to commit or the commit failed
     */
    public synchronized boolean commitChanges(final PersonIdent committer, final Date date) {
        try {
            // Nothing to commit fires no event.
            if (!commit(committer, date)) {
                return false;
            }
        } catch (AssetException e) {
            // A failure is logged, not thrown, so the caller sees false as when there was nothing
            // to commit.
            Log.printStack(e);
            return false;
        }
        fire(EditorEventDispatcher.ProjectState.HistoryGraph);
        fire(EditorEventDispatcher.ProjectState.HistoryCurrentVersion);
        return true;
    }

    /**
     * committer may be null (the identity set just below), but date must not be, since the
     * message's time is read from it.
     */
    private boolean commit(final PersonIdent committer, final Date date) throws AssetException {
        updateIdentity();
        final RevCommit head = headCommit();
        // Read before committing: whether the head was on a branch decides whether the new version
        // needs one.
        final boolean detached = ObjectId.isId(repo.currentBranch());
        repo.stageChanges();
        // The version follows the head's: an untagged 0.1.3 gives 0.1.4, and a tagged head also
        // bumps the minor.
        final String message = Commit.toDisplayString(nextVersion(toCommit(head)), toTimestamp(date));
        final RevCommit created = repo.commitAs(message, false, committer, date);
        // Null when nothing was staged.
        if (created == null) {
            return false;
        }
        // A version made on an older version starts a branch of its own, so it stays in the history.
        if (detached) {
            final Commit version = toCommit(created);
            // The branch name is made of the version and its tenth-of-a-second time. version is
            // never null here, since created carries the message just built.
            repo.createBranch(Commit.toFileName(version.getVersion(), version.getTimestamp()), created, true, false);
        }
        // Moves lastBranch and the release to the new head.
        refresh();
        return true;
    }

    /** The next patch of the version, the next minor after a tagged release, 0.1.0 for the first. */
    private Version nextVersion(final Commit head) {
        final Release next;
        if (head == null) {
            next = new Release();
            next.bumpMinor();
        } else {
            next = head.toRelease().nextPatch();
            // Works by identity because toCommit hands out one Commit per commit.
            if (getVersionName(head) != null) {
                next.bumpMinor();
            }
        }
        return next.getVersion();
    }

    /**
     * Checks out the version, in a wait dialog. The folder's uncommitted changes are committed first,
     * or dropped when the project is set to delete them; then the editor opens the folder again.
     */
    public void checkoutVersion(final Commit commit) {
        // The lock is held only around the repository work; events fire and the project reopens
        // outside it.
        WaitDialogs.runRepoLoading(project.getApp().getApplication(), commit, () -> {
            synchronized (this) {
                try {
                    if (!repo.isClean2()) {
                        if (project.getSaveSettings().isDeleteUnsaved()) {
                            repo.resetHard();
                        } else {
                            // A commit made on a detached head starts its own branch, so the
                            // changes stay reachable as a version.
                            commit(null, new Date());
                        }
                    }
                    // Checked out before refresh, so lastBranch records the branch moved onto.
                    moveTo(commit.getRevCommit());
                    refresh();
                } catch (AssetException e) {
                    throw fail(e);
                }
            }
            return commit;
        });
        fire(EditorEventDispatcher.ProjectState.HistoryGraph);
        fire(EditorEventDispatcher.ProjectState.HistoryCurrentVersion);
        // The checkout replaced files on disk, so the editor loads the folder again.
        reopen();
    }

    /**
     * The open project closes once the folder is open again, showing the checked-out version, with
     * the script classes the project was given.
     */
    private void reopen() {
        project.getApp().getHistory().openProjectFile(project.getDirectory(), opened -> {
            if (opened != null) {
                // Read from the old project before it is disposed.
                opened.getScripting().registerFrom(project);
            }
            // Disposed even when the folder could not be opened again.
            project.dispose();
        });
    }

    /** Drops the folder's uncommitted changes and checks out the version. */
    public synchronized void resetToVersion(final Commit commit) {
        try {
            // Unlike checkoutVersion, changes are dropped whatever the save settings. No event
            // fires here and the project is not reopened.
            repo.resetHard();
            moveTo(commit.getRevCommit());
            refresh();
        } catch (AssetException e) {
            throw fail(e);
        }
    }

    /** Checks out the commit: on a branch whose tip it is (the last branch first), else detached. */
    private void moveTo(final RevCommit target) throws AssetException {
        String name = null;
        // When several branches end at the target, the last one wins, so an undo then redo stays
        // on one branch.
        if (lastBranch != null && target.equals(repo.getBranchCommit(lastBranch))) {
            name = lastBranch;
        } else {
            for (final String branch : repo.listBranchesAt(target)) {
                // A detached head at the commit is listed too, under "HEAD".
                if (!branch.equals("HEAD")) {
                    name = branch;
                    break;
                }
            }
        }
        // When no branch ends at the target, a checkout by id leaves the head detached.
        repo.checkout(name != null ? name : target.getName());
    }

    /** The version undo goes to: the current one when the folder has changes, else the one before. */
    public synchronized Commit findCurrentVersion() {
        try {
            final RevCommit head = headCommit();
            if (head == null) {
                return null;
            }
            if (!repo.isClean2()) {
                // Going back to the head version drops the changes, so that is the undo target.
                return toCommit(head);
            }
            final Map<AnyObjectId, RevCommit> all = indexHistory();
            // Parents are looked up in the index, whose commits come parsed from the log, so their
            // parents and messages can be read.
            RevCommit commit = all.get(head);
            // Only first parents are followed. Versionless commits are skipped, and null comes
            // back past the root.
            while (commit != null && commit.getParentCount() > 0) {
                commit = all.get(commit.getParent(0));
                final Commit version = toCommit(commit);
                if (version != null) {
                    return version;
                }
            }
            return null;
        } catch (AssetException e) {
            throw fail(e);
        }
    }

    /** The version redo goes to: the next one on the branch the head came from, or null. */
    public synchronized Commit findCurrentBranchVersion() {
        try {
            final RevCommit head = headCommit();
            // Redo is offered only from a folder with no changes.
            if (head == null || !repo.isClean2()) {
                return null;
            }
            final Map<AnyObjectId, RevCommit> all = indexHistory();
            final Array<String> branches = new Array<>();
            // lastBranch is tried first, so redo retraces the branch undo left.
            if (lastBranch != null) {
                branches.add(lastBranch);
            }
            for (final String branch : repo.listBranches()) {
                if (!branches.contains(branch)) {
                    branches.add(branch);
                }
            }
            for (final String branch : branches) {
                // The versions from the branch tip back to the head; the last one found before the
                // head is the next version.
                Commit next = null;
                // Walks first parents from the tip towards the head. For a branch A-B-C with the
                // head at A, C then B are seen and B is returned.
                RevCommit commit = all.get(repo.getBranchCommit(branch));
                while (commit != null && !commit.equals(head)) {
                    final Commit version = toCommit(commit);
                    if (version != null) {
                        next = version;
                    }
                    commit = commit.getParentCount() > 0 ? all.get(commit.getParent(0)) : null;
                }
                // A null commit means the head is not on this branch. A null next means the head
                // is the tip itself.
                if (commit != null && next != null) {
                    return next;
                }
            }
            return null;
        } catch (AssetException e) {
            throw fail(e);
        }
    }

    /** Re-reads the state of the folder after an edit: a saved change makes an uncommitted state. */
    public void checkIsSnapshot() {
        synchronized (this) {
            refresh();
        }
        fire(EditorEventDispatcher.ProjectState.HistoryCurrentVersion);
    }

    /** Drops the folder's uncommitted changes; the editor opens the folder again, without them. */
    public void clearSnapshots() {
        synchronized (this) {
            try {
                repo.resetHard();
                refresh();
            } catch (AssetException e) {
                throw fail(e);
            }
        }
        fire(EditorEventDispatcher.ProjectState.HistoryCurrentVersion);
        reopen();
    }

    /**
     * Squashes the history of the current branch: only its tagged versions, branch points and newest
     * version are kept.
     */
    public void clearHistory() {
        synchronized (this) {
            try {
                updateIdentity();
                final String branch = repo.currentBranch();
                // A detached head holds a commit id, and a squash needs a branch.
                if (ObjectId.isId(branch)) {
                    throw new IllegalStateException("Not on a branch: " + branch);
                }
                repo.squash(branch);
                // The squash rewrites commits, so versions cached by the old ids are dropped.
                commits.clear();
                refresh();
            } catch (AssetException e) {
                throw fail(e);
            }
        }
        fire(EditorEventDispatcher.ProjectState.HistoryGraph);
        fire(EditorEventDispatcher.ProjectState.HistoryTags);
        fire(EditorEventDispatcher.ProjectState.HistoryCurrentVersion);
    }

    // ---- releases

    /** The release of the folder: the current version's, or the next one while there are changes. */
    public synchronized Release getRelease() {
        return release;
    }

    public synchronized Release getCurrentRelease() {
        return release;
    }

    /**
     * Callers hold the lock. A detached head leaves lastBranch as it was, so redo still knows the
     * branch it came from.
     */
    private void refresh() {
        try {
            final String branch = repo.currentBranch();
            if (branch != null && !ObjectId.isId(branch)) {
                lastBranch = branch;
            }
            final Commit head = toCommit(headCommit());
            // A clean head gives its own release. With changes it is the next patch (0.1.3 gives
            // 0.1.4), and before any version a new Release.
            if (head != null && repo.isClean2()) {
                release = head.toRelease();
            } else {
                release = head == null ? new Release() : head.toRelease().nextPatch();
            }
        } catch (AssetException e) {
            throw fail(e);
        }
    }

    // ---- tags

    /** Every tag on a version. */
    public synchronized Array<Tag> getTags() {
        try {
            final Array<Tag> tags = new Array<>();
            for (final String name : repo.listTags()) {
                final Commit commit = toCommit(repo.getTagCommit(name));
                // Tags on commits with no version are left out.
                if (commit != null) {
                    tags.add(new Tag(name, commit));
                }
            }
            return tags;
        } catch (AssetException e) {
            throw fail(e);
        }
    }

    /** The tag of that name, or null. */
    public synchronized Tag getTagObject(final String name) {
        for (final Tag tag : getTags()) {
            if (tag.name.equals(name)) {
                return tag;
            }
        }
        return null;
    }

    /** The name of the tag on the version, or null. */
    public synchronized String getVersionName(final Commit commit) {
        if (commit == null) {
            return null;
        }
        for (final Tag tag : getTags()) {
            // Compared by identity, which holds because toCommit caches one Commit per commit.
            // With several tags on a version, the first listed is returned.
            if (tag.commit == commit) {
                return tag.name;
            }
        }
        return null;
    }

    public synchronized String getTagMessage(final String name) {
        final RevTag tag = findTag(name);
        return tag == null ? null : tag.getFullMessage();
    }

    public synchronized PersonIdent getTagIdent(final String name) {
        final RevTag tag = findTag(name);
        return tag == null ? null : tag.getTaggerIdent();
    }

    /** The annotated tag, or null for a missing or lightweight one. */
    private RevTag findTag(final String name) {
        try {
            return repo.getTag(name);
        } catch (AssetException e) {
            // A failed read counts as no tag, so the message and tagger are null.
            return null;
        }
    }

    /** Tags the version (by the given person, the user when null); a tag of that name is moved. */
    public void createTag(final Commit commit, final String name, final String message, final PersonIdent tagger) {
        synchronized (this) {
            try {
                updateIdentity();
                repo.forceTag(commit.getRevCommit(), name, message, tagger);
            } catch (AssetException e) {
                throw fail(e);
            }
        }
        fire(EditorEventDispatcher.ProjectState.HistoryTags);
        fire(EditorEventDispatcher.ProjectState.HistoryCurrentVersion);
    }

    public void deleteTag(final String name) {
        synchronized (this) {
            try {
                repo.deleteTag(name);
            } catch (AssetException e) {
                throw fail(e);
            }
        }
        fire(EditorEventDispatcher.ProjectState.HistoryTags);
        fire(EditorEventDispatcher.ProjectState.HistoryCurrentVersion);
    }

    /** A tag name git accepts: trimmed, with blanks and the characters refs may not hold as '_'. */
    public static String normalizeTag(final String tag) {
        final StringBuilder out = new StringBuilder();
        for (final char c : tag.trim().toCharArray()) {
            // Blanks, control characters and ~^:?*[\ become '_'; for example " rel 1.0^2 " gives
            // "rel_1.0_2".
            out.append(c <= ' ' || "~^:?*[\\".indexOf(c) >= 0 ? '_' : c);
        }
        return out.toString();
    }

    // ---- helpers

    /** The commit the head is on, attached or detached, or null before the first commit. */
    private RevCommit headCommit() throws AssetException {
        // The branch name, or a commit id when the head is detached, or null before any commit.
        final String branch = repo.currentBranch();
        if (branch == null) {
            return null;
        }
        if (!ObjectId.isId(branch)) {
            return repo.getBranchCommit(branch);
        }
        // A detached head is found by scanning the whole log for its id. It is null when the log
        // does not hold it.
        for (final RevCommit commit : repo.logAll()) {
            if (commit.getName().equals(branch)) {
                return commit;
            }
        }
        return null;
    }

    /** Every commit of the history by its id, each parsed. */
    private Map<AnyObjectId, RevCommit> indexHistory() throws AssetException {
        final Map<AnyObjectId, RevCommit> all = new HashMap<>();
        for (final RevCommit commit : repo.logAll()) {
            // A RevCommit is an AnyObjectId, whose equality compares ids, so any id of the same
            // commit finds it.
            all.put(commit, commit);
        }
        return all;
    }

    /** The version of a commit, the same object each time; null for a commit with no version. */
    private Commit toCommit(final RevCommit revCommit) {
        if (revCommit == null) {
            return null;
        }
        Commit commit = commits.get(revCommit);
        // Commits with no version are not cached, so they are parsed on each call.
        if (commit == null && (commit = Commit.parse(revCommit)) != null) {
            // The key is copied to a plain id, so the cache keeps no commit of the walk.
            commits.put(revCommit.copy(), commit);
        }
        return commit;
    }

    /** Commits and tags are made in the name of the project's user (the defaults until one is set). */
    private void updateIdentity() {
        final UserProfile user = project.getUserProfile();
        final String name = user.getName();
        final String email = user.getEmail();
        // A null or empty name or email falls back to the default.
        repo.setIdentity(name == null || name.isEmpty() ? DEFAULT_NAME : name,
                email == null || email.isEmpty() ? DEFAULT_EMAIL : email);
    }

    private void fire(final EditorEventDispatcher.ProjectState state) {
        // A project being opened or converted (and a backup read for a conversion) tells no panel.
        if (!project.isLoading()) {
            project.getEventDispatcher().fireProjectStateChanged(state);
        }
    }

    private static Timestamp toTimestamp(final Date date) {
        final Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        // Calendar months start at 0, hence the +1. Milliseconds are cut to tenths, so 987 ms
        // gives 9.
        return new Timestamp(new int[]{calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND), calendar.get(Calendar.MILLISECOND) / 100});
    }

    private static IllegalStateException fail(final AssetException e) {
        // The cause is kept; the message is the asset error's.
        return new IllegalStateException(e.getMessage(), e);
    }
}
