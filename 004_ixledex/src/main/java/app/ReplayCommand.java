package app;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.GitCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.api.errors.NoHeadException;
import org.eclipse.jgit.dircache.DirCacheCheckout;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;

/**
 * Used by {@link GitRepo} to cherry-pick commits from one graph and commit the
 * results to the current working branch.
 */
final class ReplayCommand extends GitCommand<RevCommit> {
    /** encapsulates a low level {@link RevTag} associated with a single commit */
    static final class TagSpec {
        /** tag name */
        final String name;
        /** low level {@link RevTag} instance */
        final RevTag tag;

        TagSpec(final RevTag rev, final String name) {
            this.name = name;
            this.tag = rev;
        }
    }

    /** encapsulates a single replayed commit */
    static final class ReplayStep {
        /** the commit to be placed on the working branch */
        final RevCommit commit;
        /** an optional tag to be associated with this commit. May be null */
        final TagSpec tagSpec;

        ReplayStep(final RevCommit src, final TagSpec tag) {
            commit = src;
            tagSpec = tag;
        }
    }

    private final GitRepo owner;
    /**
     * Steps are replayed in the order they were added.
     */
    private final List<ReplayStep> steps = new LinkedList<>();

    public ReplayCommand(final GitRepo owner, final Repository repository) {
        super(repository);
        this.owner = owner;
    }

    /**
     * Replays the added commits and tags onto the current branch, producing new commits.
     *
     * @return the last resulting {@link RevCommit}
     * @throws GitAPIException if the head cannot be found
     */
    public final RevCommit replay() throws GitAPIException {
        // The command is single-use. After replay starts, add calls and a second replay fail the
        // callable check.
        checkCallable();

        RevWalk revWalk = null;
        RevCommit result = null;
        try {
            setCallable(false);
            revWalk = new RevWalk(repo);
            Map<TagSpec, RevCommit> tagging = new HashMap<>();

            for (ReplayStep spec : steps) {

                // HEAD is read again for each step because every commit moves it.
                final Ref ref = repo.findRef("HEAD");
                if (ref == null) {
                    throw new NoHeadException("no head");
                }
                final ObjectId headId = ref.getObjectId();
                if (headId == null) {
                    throw new JGitInternalException("head object id null");
                }
                final RevCommit headCommit = revWalk.lookupCommit(headId);
                RevCommit src = spec.commit;
                // The author's identity and time become the committer and date of the new commit.
                // The committer is used when no author is present.
                PersonIdent author = src.getAuthorIdent();
                if (author == null) {
                    author = src.getCommitterIdent();
                }
                // A src that is already reachable from HEAD aborts the whole replay, so a commit
                // is never replayed onto its own descendant.
                if (revWalk.isMergedInto(src, headCommit)) {
                    throw new JGitInternalException("up to date");
                }
                final DirCacheCheckout dco;
                // The index and working tree are switched from HEAD's tree to src's full tree, not
                // a diff, so the new commit's content equals src's tree. checkout() writes the
                // locked index.
                dco = new DirCacheCheckout(repo, headCommit.getTree(), repo.lockDirCache(), src.getTree());
                // Local changes that conflict with the switch abort the step instead of being
                // merged.
                dco.setFailOnConflict(true);
                dco.checkout();
                final String msg = src.getFullMessage();

                owner.stageChanges();
                // If src's tree matches HEAD's, commitAs makes no commit and result is null.
                result = owner.commitAs(msg, false, author, author.getWhen());

                if (spec.tagSpec != null) {
                    tagging.put(spec.tagSpec, result);
                }
            }
            // Tags are written after all commits, forced so an existing name moves, reusing the
            // original message and tagger.
            for (final Map.Entry<TagSpec, RevCommit> tc : tagging.entrySet()) {
                final TagSpec spec = tc.getKey();
                final RevCommit commit = tc.getValue();
                final String msg = spec.tag.getFullMessage();
                final PersonIdent ident = spec.tag.getTaggerIdent();
                owner.forceTag(commit, spec.name, msg, ident);
            }
        } catch (final AssetException e) {
            // The AssetException is kept as the cause so GitRepo.wrapException can recover it
            // unchanged.
            throw new JGitInternalException(e.getMessage(), e);
        } catch (final IOException e) {
            throw new JGitInternalException("exceptionCaughtDuringExecutionOfMergeCommand", e);
        } finally {
            if (revWalk != null) {
                revWalk.close();
            }
        }
        return result;
    }

    /**
     * Add the given commit to the cherry pick staging area to be applied on replay.
     *
     * @param src commit to replay
     * @return this command
     */
    public final ReplayCommand addCommit(final RevCommit src) {
        checkCallable();

        final ReplayStep step = new ReplayStep(src, null /* no tag */);
        steps.add(step);
        return this;
    }

    /**
     * Add the given commit and tag to the cherry pick staging area to be applied on replay.
     *
     * @param src commit to replay
     * @param tagText name of the tag to move to the replayed commit
     * @param tag tag whose message and tagger are reused
     * @return this command
     */
    public final ReplayCommand addTaggedCommit(final RevCommit src, final String tagText, final RevTag tag) {
        checkCallable();

        final ReplayStep step = new ReplayStep(src, new TagSpec(tag, tagText));
        steps.add(step);
        return this;
    }

    @Override
    public final RevCommit call() throws GitAPIException {
        return replay();
    }
}
