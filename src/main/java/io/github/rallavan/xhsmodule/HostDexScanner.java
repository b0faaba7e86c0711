/*
 * Finds the methods a set of rules expects inside the classes*.dex entries of one or more APK
 * files, and maps each expected MethodId to the method that really exists there. scan indexes the
 * rules by a normalized signature, in which short class segments and short method names collapse
 * to "_". It then reads every method of the matching classes once and sorts hits into three
 * candidate buckets: raw bytecode fingerprint, normalized fingerprint and hand-written structural
 * checks. addUnique merges the buckets in that order and takes only an unambiguous candidate that
 * no other role holds. The find* methods make their own passes over the same dex walker, and
 * nothing persists between calls except constants.
 */
package io.github.rallavan.xhsmodule;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.dexbacked.DexBackedClassDef;
import org.jf.dexlib2.dexbacked.DexBackedDexFile;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.NarrowLiteralInstruction;
import org.jf.dexlib2.iface.instruction.OffsetInstruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.instruction.VariableRegisterInstruction;
import org.jf.dexlib2.iface.reference.FieldReference;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.iface.reference.Reference;
import org.jf.dexlib2.iface.reference.StringReference;
import org.jf.dexlib2.iface.reference.TypeReference;

/**
 * Only static members and nested records. Every identity it builds uses a dotted owner with a
 * slash-form JVM descriptor, which is the form id() produces from dexlib2 references.
 */
final class HostDexScanner {
    /**
     * These owners are compared verbatim with the dotted names the walker supplies. The first two
     * only take effect when some rule targets them, because scan's class filter is built from the
     * rules' owners; findChatAssemblyNext walks CHAT_ASSEMBLED with its own filter.
     */
    static final String MULTI_MODEL = "com.xingin.entities.MultiItemBean";
    static final String CHAT_ACTIVITY = "com.xingin.im.ui.activity.ChatActivity";
    static final String CHAT_ASSEMBLED = "com.xingin.im.ui.adapter.multi.base.ChatAssembleViewHolder";
    /**
     * bindsCityNoteActions expects this literal to be loaded by the instruction directly before a
     * ViewBindings.findChildViewById call. It must be seen together with CITY_NOTE_LIKE_COUNT
     * before CITY_NOTE_ACTIONS can pass its gate.
     */
    static final int CITY_NOTE_LIKE = 2131304383;
    /**
     * The shorter scan overloads pass this as likeLabel. usesFeedLikeLabel compares it with every
     * narrow literal in a FEED_LIKE_BINDER candidate.
     */
    static final int FEED_LIKE_LABEL = 2131310760;
    static final String NOTE_MODEL = "com.xingin.entities.NoteItemBean";
    private static final String SHARE_SPI = "com.xingin.sharesdk.spi.ShareSpiProxyImpl";
    /**
     * These MethodId constants are compared by record equality with Rule.original values and serve
     * as keys of the map scan returns. Owner, name and descriptor must therefore match the
     * callers' rules character for character.
     */
    static final MethodId VIDEO_NOTE = new MethodId(NOTE_MODEL, "isVideoNote", "()Ljava/lang/Boolean;");
    static final MethodId TEXT_ROW = new MethodId("com.xingin.im.ui.adapter.multi.text.ChatTextViewHolder", "T0", "(Lv48/c;ILjava/util/List;)V");
    /**
     * isChatTextRow requires a TEXT_ROW candidate to call a method of its own class with exactly
     * this descriptor. That ties TEXT_ROW resolution to this descriptor's return type.
     */
    static final MethodId TEXT_BUBBLE = new MethodId(TEXT_ROW.owner(), "N0", "()Lcom/xingin/im/ui/adapter/multi/voice/ShadowLinerLayout;");
    static final MethodId CHAT_CREATE = new MethodId(CHAT_ACTIVITY, "onCreate", "(Landroid/os/Bundle;)V");
    static final MethodId CHAT_LIST = new MethodId(CHAT_ACTIVITY, "Xe", "()Lcom/xingin/im/ui/view/ChatPageRecyclerView;");
    static final MethodId CAN_QUOTE = new MethodId("com.xingin.chatbase.bean.MsgUIData", "d2", "()Z");
    static final MethodId QUOTE = new MethodId(CHAT_ACTIVITY, "h8", "(Lcom/xingin/chatbase/bean/MsgUIData;)V");
    /**
     * findDetailButtons receives whatever this role resolved to and reruns isDetailBar on it
     * before reading its field pattern.
     */
    static final MethodId DETAIL_BAR = new MethodId("kr9.f", "B2", "(Ljava/lang/Object;)V");
    static final MethodId FEED_LIKE_BINDER = new MethodId("nyb.g0", "n", "(Llyb/a;Lcom/xingin/entities/NoteItemBean;)V");
    static final MethodId CITY_NOTE_MODEL = new MethodId("fub.f", "<init>",
            "(Lfub/f$c;Lfub/f$d;Lfub/f$e;Lfub/f$a;Ljava/lang/String;Lcom/xingin/entities/NoteItemBean;Lfub/f$b;Lcom/xingin/entities/ad/AdsInfo;)V");
    static final MethodId CITY_NOTE_ACTIONS = new MethodId("hub.k", "<init>",
            "(Lcom/xingin/redview/card/bottom/right/RightBottomView;)V");
    static final MethodId HISTORY_PRIMARY = new MethodId("yz4.p", "D", "(Ljava/lang/String;IIII)Ljava/util/List;");
    /**
     * This role is only filled by findHistoryDelegate, which searches the same package for a
     * method that calls whatever HISTORY_PRIMARY resolved to. The delegate therefore shares the
     * primary's descriptor.
     */
    static final MethodId HISTORY_DELEGATED = new MethodId("yz4.s", "D", HISTORY_PRIMARY.descriptor());
    /**
     * Gathered candidates for this role bypass addUnique. findDetailServiceFactory narrows them to
     * the one called from code that also uses NoteDetailService.
     */
    static final MethodId NOTE_SERVICE_FACTORY = new MethodId("m0b.c", "b", "(Ljava/lang/Class;)Ljava/lang/Object;");
    /**
     * Second literal checked by bindsCityNoteActions. Both literals must each directly precede a
     * findChildViewById call in the same method.
     */
    private static final int CITY_NOTE_LIKE_COUNT = 2131309541;
    /**
     * Once resolved, this constructor's descriptor filters SHARE_DISPATCH candidates. A candidate
     * survives only if its owner is the constructor's third parameter type.
     */
    static final MethodId SHARE_ADAPTER = new MethodId("com.xingin.sharesdk.ui.adapter.NewShareViewAdapter", "<init>",
            "(Ljava/util/List;Landroid/content/Context;Liec/d;Z)V");
    static final MethodId SHARE_DISPATCH = new MethodId("iec.d", "Ud", "(Lj6e/a;)V");

    /**
     * The four private callback roles here are grouped by normalized owner in scan and matched by
     * string markers and normalized descriptor. Their method name only has to normalize to "_" or
     * be invoke or onSparkRenderFinish.
     */
    private static final MethodId NOTE_RENDER = new MethodId("b5b.b", "onSparkRenderFinish", "(Lcom/xingin/xyspark/core/XYSparkNode;)V");
    private static final MethodId RECALL_DISPATCH = new MethodId("rz4.q", "e",
            "(Ljava/lang/String;Ljava/lang/String;IILcom/xingin/chatbase/bean/MsgRevokeBaseBean;Ljava/lang/String;)V");
    private static final MethodId PEER_RECEIVE = new MethodId("t05.o1", "a", "(Ljava/lang/Object;)Ljava/lang/Object;");
    private static final MethodId IMAGE_UPLOAD_DONE = new MethodId("ea8.g$d", "c", "(Ljava/lang/String;Ljava/lang/String;Ljz4/v6;Ljava/lang/String;)V");
    /**
     * Gathered only when the visited method equals this identity exactly and isChatListBind finds
     * both the super call and its log string.
     */
    private static final MethodId CHAT_LIST_BIND = new MethodId(
            "com.xingin.im.ui.adapter.multi.adapter.ChatPageMultiAdapter", "onBindViewHolder",
            "(Landroidx/recyclerview/widget/RecyclerView$ViewHolder;ILjava/util/List;)V");
    private static final MethodId CLEAR_QUOTE = new MethodId(CHAT_ACTIVITY, "Ee", "()V");
    private static final MethodId MESSAGE_MENU = new MethodId("com.xingin.im.v2.message.views.MenuView", "g4",
            "(Landroid/view/View;Landroid/view/View;)V");
    private static final MethodId PROFILE_VIEW_CREATED = new MethodId(
            "com.xingin.matrix.v3.profile.page.ProfilePageV3Fragment", "onViewCreated", "(Landroid/view/View;Landroid/os/Bundle;)V");
    private static final MethodId CURRENT_USER = new MethodId("wq.f0", "D", "()Lcom/xingin/account/entities/UserInfo;");

    private static final MethodId SHARE_USER = new MethodId(SHARE_SPI, "showShareUser",
            "(Landroid/app/Activity;Ljava/lang/Object;ZZLd4/a;Lkotlin/jvm/functions/Function0;Ljava/lang/Object;Landroid/view/View;ZLjava/lang/String;)V");

    /**
     * The method resolved for this role decides which SHARE_NOTE_CALLBACK candidates stay.
     * callbackOwners records, per candidate, the classes it constructs with a NoteItemBean, a
     * ShareEntity and an Activity.
     */
    private static final MethodId SHARE_NOTE = new MethodId(SHARE_SPI, "noteShare",
            "(Landroid/app/Activity;Lcom/xingin/entities/NoteItemBean;Lde7/e0;Ljava/lang/String;" +
                    "Ljava/util/Map;Ljava/lang/String;Lz3/i;Lkotlin/jvm/functions/Function1;Lz3/d;Lc4/b;" +
                    "Landroid/view/View;ZLkotlin/jvm/functions/Function0;Lkotlin/jvm/functions/Function1;)V");

    private static final MethodId SHARE_FACTORY = new MethodId("iec.g", "b",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)Lde7/l;");

    private static final MethodId SHARE_NOTE_CALLBACK = new MethodId(
            "ndc.v0", "invoke", "(Ljava/lang/Object;)Ljava/lang/Object;");

    /**
     * Maps a getter name to the only own-class field it may touch. matchesNoteModelRole compares
     * the list of own-class field references with a one-element list, so a getter that reads the
     * field twice fails.
     */
    private static final Map<String, String> NOTE_FIELD_GETTERS = Map.of(
            "getType", "type",
            "getImagesList", "imagesList",
            "getVideoV1", "videoV1",
            "getVideoV2", "videoV2");
    /**
     * findDetailButtons appends each suffix to "Lcom/xingin/matrix/notedetail/engagebar/" and then
     * ";". This list's order is also the order of the names it returns.
     */
    private static final List<String> DETAIL_BUTTON_TYPES = List.of(
            "like/LikeBtnView", "collect/CollectBtnView", "cmt/CommentBtnView");
    /**
     * Keyed by "owner#name". usesCommentViewIds requires every listed literal to appear in the
     * candidate's instructions, and roles missing from this map pass that check unconditionally.
     */
    private static final Map<String, List<Integer>> COMMENT_VIEW_IDS = Map.of(
            "cyd.e0#invoke", List.of(2131303221, 2131310801),
            "kr9.h#invoke", List.of(2131302775),
            "pz8.h#onAttach", List.of(2131304494),
            "com.xingin.comment.input.node.funcbtn.CommentFuncBtnContainerView#<init>", List.of(2131313796));
    private static final String NOTE_FEED = "Lcom/xingin/entities/notedetail/NoteFeed;";
    private static final String NOTE_ITEM = "Lcom/xingin/entities/NoteItemBean;";
    private static final String DETAIL_HOLDER = "Lcom/xingin/notebase/entities/notedetail/DetailNoteFeedHolder;";
    private static final String VOICE_HOLDER = "com.xingin.im.ui.adapter.multi.voice.ChatVoiceViewHolder";
    private static final String FEED_ADAPTER = "com.xingin.xhs.homepage.explorefeed.mainfeed.view.FeedCustomMultiTypeAdapter";
    /**
     * Turns the dotted adapter name into descriptor form by replacing dots with slashes and adding
     * "L" and ";", to match field and call owners read from dex references.
     */
    private static final String FEED_ADAPTER_TYPE = "L" + FEED_ADAPTER.replace('.', '/') + ";";
    private static final String USER_INFO = "Lcom/xingin/account/entities/UserInfo;";
    private static final String MESSAGE_MENU_BINDING = "Lcom/xingin/im/databinding/ImOpenChatMenuLayoutBinding;";
    private static final String POPUP_WINDOW = "Landroid/widget/PopupWindow;";
    private static final String SHARE_ENTITY = "Lcom/xingin/entities/share/ShareEntity;";
    private static final String SIDEBAR_DESCRIPTOR = "(Ljava/lang/String;Ljava/util/ArrayList;)V";
    private static final String SIDEBAR_OWNER = "com.xingin.xhs.homepage.sidebar.HomeNavigationView";
    /**
     * Matches only top-level names: classes.dex, classes2.dex to classes9.dex, and classes10.dex
     * upward. The [1-9][0-9]+ branch needs two or more digits, so classes1.dex, classes01.dex and
     * any path with a directory are rejected.
     */
    private static final Pattern DEX_ENTRY = Pattern.compile("classes(?:[2-9]|[1-9][0-9]+)?\\.dex");
    /**
     * Matches a segment of one letter plus up to two letters or digits, only when preceded by '.'
     * or '$' and followed by '$' or the end. Middle package segments and the first segment are
     * never replaced, so ownerGroup("nyb.g0") gives "nyb._".
     */
    private static final Pattern SHORT_OWNER = Pattern.compile("(?<=[$.])[A-Za-z][A-Za-z0-9]{0,2}(?=[$]|$)");
    /**
     * Captures the slash-form name inside each class type token of a descriptor, so
     * normalizedDescriptor can rewrite owners while leaving primitive letters and '[' untouched.
     */
    private static final Pattern TYPE = Pattern.compile("L([^;]+);");

    /**
     * Same as the full scan, with progress discarded and FEED_LIKE_LABEL as the literal
     * FEED_LIKE_BINDER candidates must contain.
     */
    static Map<MethodId, MethodId> scan(List<String> apks, List<Rule> rules) throws IOException {
        return scan(apks, rules, count -> {});
    }

    static Map<MethodId, MethodId> scan(List<String> apks, List<Rule> rules, IntConsumer progress) throws IOException {
        return scan(apks, rules, progress, FEED_LIKE_LABEL);
    }

    /**
     * Returns only roles resolved unambiguously. A role with no candidate, several candidates, or
     * a candidate another role already holds is absent from the result. progress counts dex
     * entries of the main pass only; the NOTE_SERVICE_FACTORY, HISTORY_DELEGATED and QUOTE
     * searches reread the APKs without reporting.
     */
    static Map<MethodId, MethodId> scan(List<String> apks, List<Rule> rules, IntConsumer progress, int likeLabel) throws IOException {
        // Several rules can share one key. For example, two same-descriptor methods with short
        // names in one short-named class both normalize to "_" and land in the same list, to be
        // told apart by the per-rule checks below.
        var rulesBySignature = new HashMap<Signature, List<Rule>>();
        var methodsByOwner = new HashMap<String, Set<String>>();
        for (var rule : rules) {
            var original = rule.original();
            var owner = normalizedOwner(original.owner());
            var name = stableName(original.name());
            // methodsByOwner gives a cheap early exit for names no rule uses. Short names are
            // stored as "_", so the lookup at the end of the visitor must apply the same
            // stableName.
            methodsByOwner.computeIfAbsent(owner, ignored -> new HashSet<>()).add(name);
            rulesBySignature.computeIfAbsent(
                    new Signature(owner, name, normalizedDescriptor(original.descriptor())),
                    ignored -> new ArrayList<>()).add(rule);
        }
        // primary holds hits where the raw fingerprint equals Rule.hash. normalized holds hits
        // where the normalized fingerprint equals Rule.normalizedHash. gathered holds
        // structural-predicate hits. callbackOwners keeps the constructor owners found in each
        // SHARE_NOTE candidate.
        var primary = new HashMap<MethodId, List<MethodId>>();
        var gathered = new HashMap<MethodId, List<MethodId>>();
        var normalized = new HashMap<MethodId, List<MethodId>>();
        var callbackOwners = new HashMap<MethodId, List<String>>();
        // One Normalizer is shared by every visited method, so repeated owners and descriptors are
        // normalized once per scan.
        var normalizer = new Normalizer();
        // These role lists are computed once, so the visitor only loops over the few roles matched
        // independently of the signature index.
        var noteModelRoles = rules.stream().map(Rule::original).filter(HostDexScanner::isNoteModelRole).toList();
        var voiceRoles = rules.stream().map(Rule::original)
                .filter(role -> VOICE_HOLDER.equals(role.owner()))
                .filter(role -> Set.of("r0", "x0", "K0", "D0", "G0").contains(role.name()))
                .toList();
        // Grouped under the normalized owner so that the lookup inside the visitor, which also
        // normalizes the visited owner, finds them even when the real class has a different short
        // name.
        var hostCallbackRoles = rules.stream().map(Rule::original)
                .filter(Set.of(NOTE_RENDER, RECALL_DISPATCH, PEER_RECEIVE, IMAGE_UPLOAD_DONE)::contains)
                .collect(Collectors.groupingBy(role -> normalizer.owner(role.owner())));
        // Classes pass when their normalized owner appears in any rule. The static normalizedOwner
        // used here and normalizer.owner inside give the same result, only without caching.
        visit(apks, owner -> methodsByOwner.containsKey(normalizedOwner(owner)), (owner, method) -> {
            var normalizedOwner = normalizer.owner(owner);
            var name = method.getName();
            var normalizedName = stableName(name);
            // Note-model roles match on exact owner and exact descriptor with any method name, and
            // run before the name check below so renamed getters are still seen.
            if (NOTE_MODEL.equals(owner) || MULTI_MODEL.equals(owner)) {
                var actual = id(method);
                for (var role : noteModelRoles) {
                    if (role.owner().equals(owner) && role.descriptor().equals(actual.descriptor()) &&
                            matchesNoteModelRole(role, method)) {
                        gathered.computeIfAbsent(role, ignored -> new ArrayList<>()).add(actual);
                    }
                }
            }
            // Only names normalizing to "_" or the two listed long names are tried. Each role's
            // own predicate in matchesHostCallback then decides.
            var roles = hostCallbackRoles.get(normalizedOwner);
            if (roles != null && (normalizedName.equals("_") || normalizedName.equals("invoke") ||
                    normalizedName.equals("onSparkRenderFinish"))) {
                var actual = id(method);
                for (var role : roles) {
                    if (matchesHostCallback(role, actual, method, normalizer)) {
                        gathered.computeIfAbsent(role, ignored -> new ArrayList<>()).add(actual);
                    }
                }
            }
            // Voice roles also run before the signature lookup. matchesVoiceRole compares
            // descriptors per role, so a renamed method can still be gathered.
            if (VOICE_HOLDER.equals(owner)) {
                var actual = id(method);
                for (var role : voiceRoles) {
                    if (matchesVoiceRole(role, actual, method, normalizer)) {
                        gathered.computeIfAbsent(role, ignored -> new ArrayList<>()).add(actual);
                    }
                }
            }
            // get() cannot return null here because the class filter only admits owners present in
            // methodsByOwner.
            if (!methodsByOwner.get(normalizedOwner).contains(normalizedName)) return;
            var descriptor = descriptor(method);
            // Both fingerprints are computed at most once per method, and only if at least one
            // matching rule reaches that step, because they walk every instruction.
            String fingerprint = null;
            String normalizedFingerprint = null;
            var roleMatches = rulesBySignature.get(new Signature(normalizedOwner, normalizedName,
                    normalizer.descriptor(descriptor)));
            if (roleMatches == null) return;
            var actual = new MethodId(owner, name, descriptor);
            for (var rule : roleMatches) {
                // A FEED_LIKE_BINDER candidate lacking the label literal is dropped for every
                // other check too, fingerprints included. With the literal but without the binding
                // shape, it still falls through to the hash checks.
                if (FEED_LIKE_BINDER.equals(rule.original())) {
                    if (!usesFeedLikeLabel(method, likeLabel)) continue;
                    if (bindsFeedLikeLabel(method)) {
                        gathered.computeIfAbsent(rule.original(), ignored -> new ArrayList<>()).add(actual);
                    }
                }
                // CITY_NOTE_ACTIONS candidates must wire both city-note literals into
                // findChildViewById, or they are skipped before any hash comparison.
                if (CITY_NOTE_ACTIONS.equals(rule.original()) && !bindsCityNoteActions(method)) continue;
                if (!usesCommentViewIds(rule.original(), method)) continue;
                if (fingerprint == null) fingerprint = fingerprint(method);
                if (normalizedFingerprint == null) normalizedFingerprint = fingerprint(method, normalizer);
                // An empty fingerprint means no implementation, an unsupported reference kind, or
                // no method, field or string reference. It never counts as a match, even if
                // Rule.hash is also empty.
                if (!fingerprint.isEmpty() && rule.hash().equals(fingerprint)) {
                    primary.computeIfAbsent(rule.original(), ignored -> new ArrayList<>()).add(actual);
                }
                // Sidebar rules match only on the exact owner SIDEBAR_OWNER and exact descriptor,
                // plus the marker strings and adapter write that isSidebarUpdate requires.
                if (actual.owner().equals(rule.original().owner()) && SIDEBAR_OWNER.equals(actual.owner()) &&
                        actual.descriptor().equals(rule.original().descriptor()) && isSidebarUpdate(method)) {
                    gathered.computeIfAbsent(rule.original(), ignored -> new ArrayList<>()).add(actual);
                }
                // Only a SHARE_NOTE candidate that constructs at least one matching callback class
                // is gathered. Its owner list is kept for the SHARE_NOTE_CALLBACK filtering
                // after resolution.
                if (SHARE_NOTE.equals(rule.original())) {
                    var owners = noteShareCallbacks(method);
                    if (!owners.isEmpty()) {
                        callbackOwners.put(actual, owners);
                        gathered.computeIfAbsent(rule.original(), ignored -> new ArrayList<>()).add(actual);
                    }
                }
                // && binds tighter than ||, so each clause reads as "this role and its predicate".
                // isFeedBinding and the last two helpers check the role themselves and return false
                // for roles that are not theirs.
                boolean addGathered = isFeedBinding(rule.original(), actual, method) ||
                        CLEAR_QUOTE.equals(rule.original()) && clearsQuote(actual, method) ||
                        CHAT_CREATE.equals(rule.original()) && CHAT_CREATE.equals(actual) && isChatCreate(method) ||
                        CHAT_LIST.equals(rule.original()) && isChatList(actual, method) ||
                        CAN_QUOTE.equals(rule.original()) && isQuoteStatus(actual, method) ||
                        CHAT_LIST_BIND.equals(rule.original()) && CHAT_LIST_BIND.equals(actual) && isChatListBind(method) ||
                        TEXT_ROW.equals(rule.original()) && isChatTextRow(actual, method) ||
                        TEXT_BUBBLE.equals(rule.original()) && isChatTextBubble(actual, method) ||
                        MESSAGE_MENU.equals(rule.original()) && isMessageMenu(actual, method) ||
                        PROFILE_VIEW_CREATED.equals(rule.original()) && isProfileViewCreated(actual, method) ||
                        CURRENT_USER.equals(rule.original()) && isCurrentUser(actual, method) ||
                        SHARE_USER.equals(rule.original()) && isShareUser(method) ||
                        SHARE_FACTORY.equals(rule.original()) && isShareFactory(method) ||
                        SHARE_NOTE_CALLBACK.equals(rule.original()) && isNoteShareCallback(method) ||
                        SHARE_DISPATCH.equals(rule.original()) && isShareForwarder(method) ||
                        NOTE_SERVICE_FACTORY.equals(rule.original()) && isNoteServiceFactory(method) ||
                        DETAIL_BAR.equals(rule.original()) && DETAIL_BAR.descriptor().equals(actual.descriptor()) &&
                                isDetailBar(method) ||
                        isSparkNodeAccessor(rule.original(), actual, method) ||
                        isTextRenderAccessor(rule.original(), actual, method);
                if (addGathered) {
                    gathered.computeIfAbsent(rule.original(), ignored -> new ArrayList<>()).add(actual);
                }
                // The normalized hash is compared separately from the raw one. A method can land
                // in both primary and normalized for the same rule, which addUnique handles by
                // skipping rules already resolved.
                if (!normalizedFingerprint.isEmpty() && rule.normalizedHash().equals(normalizedFingerprint)) {
                    normalized.computeIfAbsent(rule.original(), ignored -> new ArrayList<>()).add(actual);
                }
            }
        }, progress);
        // Priority order matters. Raw-hash hits resolve first, then normalized hits only for rules
        // still open and only among methods not yet taken. gathered is merged last, after its own
        // filters.
        var resolved = new HashMap<MethodId, MethodId>();
        addUnique(resolved, primary);
        addUnique(resolved, normalized);
        // Takes the owner of whatever the akd.n0 getMAdapter rule resolved to, from primary or
        // normalized hits only, because gathered is not merged yet.
        var feedAdapterOwner = resolved.entrySet().stream()
                .filter(entry -> entry.getKey().owner().equals("akd.n0") &&
                        entry.getKey().name().equals("getMAdapter"))
                .map(entry -> entry.getValue().owner()).findFirst();
        // Every gathered candidate for an akd.n0 rule must live in that resolved owner. When the
        // getMAdapter rule did not resolve, all such candidates are cleared.
        gathered.forEach((rule, candidates) -> {
            if (rule.owner().equals("akd.n0")) {
                candidates.removeIf(candidate -> feedAdapterOwner.isEmpty() ||
                        !feedAdapterOwner.get().equals(candidate.owner()));
            }
        });
        // A SHARE_DISPATCH candidate survives only if its owner, in slash form, is the third
        // parameter of the resolved adapter constructor. If the adapter resolved to
        // "(Ljava/util/List;Landroid/content/Context;Lq/r;Z)V", only candidates owned by "q.r"
        // remain; none remain if it is unresolved.
        var shareAdapter = resolved.get(SHARE_ADAPTER);
        if (gathered.containsKey(SHARE_DISPATCH)) {
            gathered.get(SHARE_DISPATCH).removeIf(candidate -> shareAdapter == null ||
                    !shareAdapter.descriptor().equals("(Ljava/util/List;Landroid/content/Context;L" +
                            candidate.owner().replace('.', '/') + ";Z)V"));
        }
        // The factory candidates are removed so that addUnique never sees them. If no hash
        // matched, they are narrowed by a full extra pass over every class of every APK.
        var noteServiceFactory = gathered.remove(NOTE_SERVICE_FACTORY);
        if (!resolved.containsKey(NOTE_SERVICE_FACTORY) && noteServiceFactory != null) {
            var factory = findDetailServiceFactory(apks, noteServiceFactory);
            // The containsValue check keeps one host method from being assigned to two roles, the
            // same rule addUnique enforces.
            if (factory != null && !resolved.containsValue(factory)) {
                resolved.put(NOTE_SERVICE_FACTORY, factory);
            }
        }
        // The callback candidates are held back until SHARE_NOTE is resolved, because the allowed
        // owners depend on which SHARE_NOTE method won.
        var callback = gathered.remove(SHARE_NOTE_CALLBACK);
        addUnique(resolved, gathered);
        if (callback != null) {
            // resolved.get may return null. HashMap accepts a null key here and yields the empty
            // default, so every callback candidate is dropped. The same happens when the winning
            // method produced no owner list.
            var owners = callbackOwners.getOrDefault(resolved.get(SHARE_NOTE), List.of());
            callback.removeIf(candidate -> !owners.contains(candidate.owner()));
            addUnique(resolved, Map.of(SHARE_NOTE_CALLBACK, callback));
        }
        // The delegate search only runs when a rule asks for it and the primary is resolved, since
        // it looks for callers of that exact resolved method.
        var primaryHistory = resolved.get(HISTORY_PRIMARY);
        if (primaryHistory != null && !resolved.containsKey(HISTORY_DELEGATED) &&
                rules.stream().anyMatch(rule -> HISTORY_DELEGATED.equals(rule.original()))) {
            var delegated = findHistoryDelegate(apks, primaryHistory);
            if (delegated != null && !resolved.containsValue(delegated)) {
                resolved.put(HISTORY_DELEGATED, delegated);
            }
        }
        // QUOTE gets its own two-class search only when no bucket resolved it and some rule
        // actually requests it.
        if (!resolved.containsKey(QUOTE) && rules.stream().anyMatch(rule -> QUOTE.equals(rule.original()))) {
            var quote = findQuote(apks);
            if (quote != null && !resolved.containsValue(quote)) resolved.put(QUOTE, quote);
        }
        // The returned map is an unmodifiable copy, so callers cannot add roles after resolution.
        return Map.copyOf(resolved);
    }

    /**
     * Prefers the resolved CURRENT_USER method. Otherwise it searches the resolved TEXT_ROW body
     * and returns null when neither route gives exactly one candidate.
     */
    static MethodId findChatSender(List<String> apks, Map<MethodId, MethodId> resolved) throws IOException {
        var currentUser = resolved.get(CURRENT_USER);
        if (currentUser != null) return currentUser;
        var textRow = resolved.get(TEXT_ROW);
        if (textRow == null) return null;
        var candidates = new ArrayList<MethodId>();
        // The visit reads the whole APK set but acts only on the method whose identity equals the
        // resolved TEXT_ROW.
        visit(apks, textRow.owner()::equals, (ignored, method) -> {
            if (!textRow.equals(id(method))) return;
            var references = references(method);
            // Pairs are taken over the reference list, not the raw instructions. Non-reference
            // instructions between the two calls do not break adjacency, and index 1 is the first
            // position with a predecessor.
            for (int i = 1; i < references.size(); i++) {
                if (!(references.get(i - 1) instanceof MethodReference previous)) continue;
                if (!previous.getDefiningClass().equals("Lcom/xingin/chatbase/bean/MsgUIData;") ||
                        !previous.getName().equals("D1") || !descriptor(previous).equals("()Ljava/lang/String;")) {
                    continue;
                }
                if (!(references.get(i) instanceof MethodReference compare) ||
                        !descriptor(compare).equals("(Ljava/lang/String;)Z")) continue;
                // The class that defines the (String)Z call is accepted only if the same body
                // reads a field named "a" of that class typed as that class itself.
                var userIdType = compare.getDefiningClass();
                var ownsUserId = references.stream().anyMatch(reference ->
                        reference instanceof FieldReference field && field.getName().equals("a") &&
                                field.getDefiningClass().equals(userIdType) && field.getType().equals(userIdType));
                if (ownsUserId) candidates.add(id(compare));
            }
        });
        return unique(candidates);
    }

    /**
     * Descriptors are compared after normalization, so short parameter class names may differ. Any
     * role not listed falls to the final clause and returns false.
     */
    private static boolean matchesHostCallback(MethodId role, MethodId actual, Method method,
                                               Normalizer normalizer) {
        if (!normalizer.descriptor(role.descriptor()).equals(normalizer.descriptor(actual.descriptor()))) return false;
        var references = references(method);
        // Only NOTE_RENDER also demands the same method name. The other three roles rely on their
        // marker strings alone.
        if (NOTE_RENDER.equals(role)) {
            return role.name().equals(actual.name()) &&
                    hasStrings(references, "viewer_count") &&
                    calls(references, "Lcom/xingin/xyspark/core/XYSparkNode;", null,
                            "(Ljava/lang/String;)Lcom/xingin/android/xycanvas/render/Component;") &&
                    references.stream().anyMatch(reference -> reference instanceof TypeReference type &&
                            type.getType().endsWith("/NoteViewerCountAnimatedViewComponent;"));
        }
        if (RECALL_DISPATCH.equals(role)) {
            return hasStrings(references, "MsgRevokeManager", "revoke_msg_", "revokeMsg REVOKE_USER failed, msgId=");
        }
        if (PEER_RECEIVE.equals(role)) {
            return hasStrings(references, "receive chat from long link", "IMTrickleCManager.onChat",
                    "chatOneMessage is null");
        }
        return IMAGE_UPLOAD_DONE.equals(role) && hasStrings(references,
                "IMImageMsgSender.onImageUploadSucceed", "image_normal", "begin send message");
    }

    /**
     * && binds tighter than ||, so this accepts isVideoNote and isLiveCard on NOTE_MODEL, or the
     * field getters and getVideoInfo on MULTI_MODEL.
     */
    static boolean isNoteModelRole(MethodId role) {
        return role.owner().equals(NOTE_MODEL) && Set.of("isVideoNote", "isLiveCard").contains(role.name()) ||
                role.owner().equals(MULTI_MODEL) &&
                        (NOTE_FIELD_GETTERS.containsKey(role.name()) || role.name().equals("getVideoInfo"));
    }

    /**
     * fields keeps every own-class field reference in instruction order, duplicates included. That
     * is why the getter check can demand exactly one reference.
     */
    private static boolean matchesNoteModelRole(MethodId role, Method method) {
        var references = references(method);
        var owner = method.getDefiningClass();
        var fields = references.stream().filter(FieldReference.class::isInstance)
                .map(FieldReference.class::cast)
                .filter(field -> field.getDefiningClass().equals(owner))
                .map(FieldReference::getName).toList();
        var field = NOTE_FIELD_GETTERS.get(role.name());
        // For getters the list must be exactly one name. getType passes when its body reads "type"
        // once; a body producing ["type", "type"] or ["type", "id"] fails.
        if (field != null) return fields.equals(List.of(field));
        return switch (role.name()) {
            case "isVideoNote" -> hasStrings(references, "video") &&
                    calls(references, "Lcom/xingin/entities/MultiItemBean;", null, "()Ljava/lang/String;") &&
                    calls(references, "Landroid/text/TextUtils;", "equals",
                            "(Ljava/lang/CharSequence;Ljava/lang/CharSequence;)Z");
            case "isLiveCard" -> fields.contains("modelType") && hasStrings(references, "live_v2");
            case "getVideoInfo" -> fields.containsAll(List.of("videoInfo", "videoV1", "videoV2", "videoFlag")) &&
                    calls(references, "Lcom/xingin/entities/video/VideoInfoV2;", null,
                            "(Ljava/lang/String;)Lcom/xingin/entities/VideoInfo;");
            default -> false;
        };
    }

    /**
     * Uses the same "owner#name" key as usesCommentViewIds, so callers can tell which roles carry
     * the literal requirement.
     */
    static boolean isCommentViewRole(MethodId role) {
        return COMMENT_VIEW_IDS.containsKey(role.owner() + "#" + role.name());
    }

    /**
     * Counts each distinct listed literal seen in the body. A method with no implementation fails,
     * while a role with no entry passes without reading any instruction.
     */
    private static boolean usesCommentViewIds(MethodId role, Method method) {
        var ids = COMMENT_VIEW_IDS.get(role.owner() + "#" + role.name());
        if (ids == null) return true;
        var implementation = method.getImplementation();
        if (implementation == null) return false;
        var used = new HashSet<Integer>();
        for (var instruction : implementation.getInstructions()) {
            if (instruction instanceof NarrowLiteralInstruction literal &&
                    ids.contains(literal.getNarrowLiteral())) {
                used.add(literal.getNarrowLiteral());
            }
        }
        // Extra literals and repeated loads do not matter. For cyd.e0#invoke both listed values
        // must appear, so a body with only one of them yields 1 against 2 and fails.
        return used.size() == ids.size();
    }

    /**
     * Collects, across every CHAT_ASSEMBLED method with this descriptor tail that also calls
     * itself by owner, name and descriptor, the names of own-class fields typed as that class. The
     * one name is returned only when exactly one distinct name appears overall.
     */
    static String findChatAssemblyNext(List<String> apks) throws IOException {
        var fields = new HashSet<String>();
        visit(apks, owner -> CHAT_ASSEMBLED.equals(owner), (owner, method) -> {
            // Only the parameter tail and void return are checked, so the first parameter type is
            // free.
            if (!descriptor(method).endsWith(";ILjava/util/List;)V")) return;
            var references = references(method);
            if (!calls(references, method.getDefiningClass(), method.getName(), descriptor(method))) return;
            for (var reference : references) {
                if (!(reference instanceof FieldReference field)) continue;
                if (field.getDefiningClass().equals(method.getDefiningClass()) &&
                        field.getType().equals(method.getDefiningClass())) {
                    fields.add(field.getName());
                }
            }
        });
        return unique(List.copyOf(fields));
    }

    /**
     * A null name matches any method name. owner and signature are compared in slash form against
     * the call's defining class and rebuilt descriptor.
     */
    private static boolean calls(List<Reference> references, String owner, String name, String signature) {
        return references.stream().anyMatch(reference -> reference instanceof MethodReference call &&
                owner.equals(call.getDefiningClass()) &&
                (name == null || name.equals(call.getName())) &&
                signature.equals(descriptor(call)));
    }

    /**
     * Besides the super call with the same name and descriptor and the back-press callback
     * registration, it needs an own-class field typed as the inner class. For owner "Lp/Q;" that
     * type is "Lp/Q$secondFloorBackPressedCallback$1;".
     */
    private static boolean isProfileViewCreated(MethodId role, Method method) {
        if (!PROFILE_VIEW_CREATED.equals(role)) return false;
        var references = references(method);
        return calls(references, "Lcom/xingin/android/redutils/base/XhsFragmentV3;", role.name(), role.descriptor()) &&
                calls(references, "Landroidx/activity/OnBackPressedDispatcher;", "addCallback",
                        "(Landroidx/lifecycle/LifecycleOwner;Landroidx/activity/OnBackPressedCallback;)V") &&
                references.stream().anyMatch(reference -> reference instanceof FieldReference field &&
                        field.getDefiningClass().equals(method.getDefiningClass()) &&
                        field.getType().equals(method.getDefiningClass().replace(";",
                                "$secondFloorBackPressedCallback$1;")));
    }

    /**
     * Only the descriptor is checked here. The owner was already matched through the signature
     * index before this predicate runs.
     */
    private static boolean isCurrentUser(MethodId role, Method method) {
        if (!CURRENT_USER.descriptor().equals(role.descriptor())) return false;
        var references = references(method);
        var strings = references.stream().filter(StringReference.class::isInstance)
                .map(StringReference.class::cast).map(StringReference::getString).toList();
        return strings.containsAll(List.of("AccountManager",
                        "last_refresh_user_info_time", "account_user_info_update")) &&
                references.stream().anyMatch(reference -> reference instanceof FieldReference field &&
                        field.getDefiningClass().equals(method.getDefiningClass()) &&
                        USER_INFO.equals(field.getType())) &&
                calls(references, "Lcom/xingin/account/entities/BaseUserInfo;", "getUserid",
                        "()Ljava/lang/String;");
    }

    /**
     * Owner and descriptor must equal MESSAGE_MENU. The name is free, so a renamed method still
     * matches through its binding inflate and PopupWindow calls.
     */
    private static boolean isMessageMenu(MethodId role, Method method) {
        if (!MESSAGE_MENU.owner().equals(role.owner()) ||
                !MESSAGE_MENU.descriptor().equals(role.descriptor())) return false;
        var references = references(method);
        return calls(references, MESSAGE_MENU_BINDING, null,
                        "(Landroid/view/View;)Lcom/xingin/im/databinding/ImOpenChatMenuLayoutBinding;") &&
                calls(references, POPUP_WINDOW, "<init>", "(Landroid/view/View;II)V") &&
                calls(references, POPUP_WINDOW, "showAtLocation", "(Landroid/view/View;III)V");
    }

    /**
     * Scans narrow literals only. It returns on the first equal value and fails when the method
     * has no implementation.
     */
    private static boolean usesFeedLikeLabel(Method method, int likeLabel) {
        var implementation = method.getImplementation();
        if (implementation == null) return false;
        for (var instruction : implementation.getInstructions()) {
            if (instruction instanceof NarrowLiteralInstruction literal &&
                    literal.getNarrowLiteral() == likeLabel) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires a view lookup, a setText call and a read of NoteItemBean's int field "likes"
     * anywhere in the body. Their order and their link to the label literal are not checked.
     */
    private static boolean bindsFeedLikeLabel(Method method) {
        var references = references(method);
        return calls(references, "Landroid/view/View;", "findViewById", "(I)Landroid/view/View;") &&
                calls(references, "Landroid/widget/TextView;", "setText", "(Ljava/lang/CharSequence;)V") &&
                references.stream().anyMatch(reference -> reference instanceof FieldReference field &&
                        field.getDefiningClass().equals(NOTE_ITEM) &&
                        field.getName().equals("likes") && field.getType().equals("I"));
    }

    /**
     * Applies only when role and actual share the XYSparkNode owner and descriptor. The name rules
     * below then pick between the two accessor shapes.
     */
    private static boolean isSparkNodeAccessor(MethodId role, MethodId actual, Method method) {
        if (!role.owner().equals(actual.owner()) ||
                !role.descriptor().equals(actual.descriptor()) ||
                !role.owner().equals("com.xingin.xyspark.core.XYSparkNode")) {
            return false;
        }
        var references = references(method);
        // The "b" variant is recognized solely by the exact error text it references.
        if (role.name().equals("b") &&
                role.descriptor().startsWith("(Ljava/lang/String;)")) {
            return references.stream().anyMatch(reference -> reference instanceof StringReference text &&
                    text.getString().equals("dslInstance is null, cannot findComponentByTag("));
        }
        // The "g" variant needs a Kotlin Result failure check or a Kotlin Throwable-taking
        // constructor. It must also call a sibling method of its own class with the same
        // descriptor but a different name.
        return role.name().equals("g") &&
                role.descriptor().equals("()Landroid/view/View;") &&
                (references.stream().anyMatch(reference -> reference instanceof MethodReference call &&
                        call.getDefiningClass().equals("Lkotlin/Result;") &&
                        call.getName().equals("isFailure-impl")) ||
                references.stream().anyMatch(reference -> reference instanceof MethodReference call &&
                        call.getName().equals("<init>") &&
                        descriptor(call).equals("(Ljava/lang/Throwable;)V") &&
                        call.getDefiningClass().startsWith("Lkotlin/"))) &&
                references.stream().anyMatch(reference -> reference instanceof MethodReference call &&
                        call.getDefiningClass().equals(method.getDefiningClass()) &&
                        !call.getName().equals(method.getName()) &&
                        descriptor(call).equals(role.descriptor()));
    }

    /**
     * Both role and candidate must belong to DslTextComponent with equal descriptors. The role's
     * name then selects the shape.
     */
    private static boolean isTextRenderAccessor(MethodId role, MethodId actual, Method method) {
        if (!"com.xingin.android.xycanvas.kitt.component.DslTextComponent".equals(role.owner()) ||
                !"com.xingin.android.xycanvas.kitt.component.DslTextComponent".equals(actual.owner()) ||
                !role.descriptor().equals(actual.descriptor())) {
            return false;
        }
        var references = references(method);
        var sameClass = references.stream().filter(MethodReference.class::isInstance)
                .map(MethodReference.class::cast)
                .filter(reference -> reference.getDefiningClass().equals(method.getDefiningClass()))
                .toList();
        return switch (role.name()) {
            case "E1" -> calls(references, "Ljava/util/Map;", "keySet", "()Ljava/util/Set;") &&
                    sameClass.stream().anyMatch(reference -> descriptor(reference).equals(
                            "(Landroidx/appcompat/widget/AppCompatTextView;Ljava/util/Map;Ljava/util/Set;)V"));
            // The Q1 shape is a pure forwarder: the only reference in the whole body is one call
            // to a differently named own-class method with the same descriptor.
            case "Q1" -> references.size() == 1 && sameClass.size() == 1 &&
                    descriptor(sameClass.get(0)).equals(role.descriptor()) &&
                    !sameClass.get(0).getName().equals(method.getName());
            default -> false;
        };
    }

    /**
     * Needs every log fragment, a NoteFeed getter call on the holder type, and an own-class field
     * of type NoteFeed. findDetailButtons reuses it to recheck the resolved method.
     */
    private static boolean isDetailBar(Method method) {
        var references = references(method);
        return hasStrings(references, "EngageBarController", "onImageNoteRefreshComplete, noteId=",
                        ", likedCount=", ", collectedCount=", ", commentsCount=") &&
                calls(references, DETAIL_HOLDER, null,
                        "()Lcom/xingin/entities/notedetail/NoteFeed;") &&
                references.stream().anyMatch(reference -> reference instanceof FieldReference field &&
                        field.getDefiningClass().equals(method.getDefiningClass()) &&
                        field.getType().equals(NOTE_FEED));
    }

    /**
     * Returns the field names for the like, collect and comment buttons, in DETAIL_BUTTON_TYPES
     * order. An empty list means the bar was unresolved, or not exactly one method yielded a
     * complete, distinct set.
     */
    static List<String> findDetailButtons(List<String> apks, MethodId bar) throws IOException {
        if (bar == null) return List.of();
        var resolved = new ArrayList<List<String>>();
        visit(apks, bar.owner()::equals, (owner, method) -> {
            if (!bar.equals(id(method)) || !isDetailBar(method)) return;
            var references = references(method);
            var byType = new HashMap<String, Set<String>>();
            // Looks at four consecutive references: an own-class Kotlin-typed field, a type
            // reference to its delegate class, that class's getValue(), then a type reference
            // naming the view class. The bound i + 3 < size keeps all four in range.
            for (int i = 0; i + 3 < references.size(); i++) {
                if (!(references.get(i) instanceof FieldReference field) ||
                        !field.getDefiningClass().equals(method.getDefiningClass()) ||
                        !field.getType().startsWith("Lkotlin/") ||
                        !(references.get(i + 1) instanceof TypeReference delegate) ||
                        !(references.get(i + 2) instanceof MethodReference get) ||
                        !get.getDefiningClass().equals(delegate.getType()) ||
                        !get.getName().equals("getValue") ||
                        !descriptor(get).equals("()Ljava/lang/Object;") ||
                        !(references.get(i + 3) instanceof TypeReference view)) {
                    continue;
                }
                // Grouping by view type lets the check below reject a type bound to two different
                // fields.
                byType.computeIfAbsent(view.getType(), ignored -> new HashSet<>()).add(field.getName());
            }
            var names = new ArrayList<String>();
            for (var type : DETAIL_BUTTON_TYPES) {
                var matches = byType.getOrDefault(
                        "Lcom/xingin/matrix/notedetail/engagebar/" + type + ";", Set.of());
                // return leaves the lambda for this method only. The walk continues, but a type
                // with zero or several fields yields no list for this method.
                if (matches.size() != 1) return;
                names.add(matches.iterator().next());
            }
            // Distinct names are required, so one field cannot serve as two buttons.
            if (new HashSet<>(names).size() == names.size()) resolved.add(List.copyOf(names));
        });
        // Several methods each yielding a list count as ambiguous, just like none.
        return resolved.size() == 1 ? resolved.get(0) : List.of();
    }

    /**
     * A ChatPresenter method with QUOTE's descriptor and the log string "ChatPresenter.quoteMsg"
     * is the presenter target. The answer is the single CHAT_ACTIVITY method with QUOTE's
     * descriptor whose only ChatPresenter call of that descriptor is that target.
     */
    private static MethodId findQuote(List<String> apks) throws IOException {
        var presenterMethods = new ArrayList<MethodId>();
        var candidates = new HashMap<MethodId, List<MethodId>>();
        visit(apks, owner -> owner.equals("com.xingin.im.ui.presenter.ChatPresenter") || owner.equals(QUOTE.owner()),
                (owner, method) -> {
                    if (!descriptor(method).equals(QUOTE.descriptor())) return;
                    var references = references(method);
                    if (owner.equals("com.xingin.im.ui.presenter.ChatPresenter")) {
                        if (references.stream()
                                .anyMatch(reference -> reference instanceof StringReference text &&
                                        text.getString().equals("ChatPresenter.quoteMsg"))) {
                            presenterMethods.add(id(method));
                        }
                        return;
                    }
                    // unique returns null when an activity method calls no such presenter method
                    // or several different ones. Such methods are never grouped.
                    var presenterCall = unique(references.stream().filter(MethodReference.class::isInstance)
                            .map(MethodReference.class::cast).map(HostDexScanner::id)
                            .filter(id -> id.owner().equals("com.xingin.im.ui.presenter.ChatPresenter") &&
                                    id.descriptor().equals(QUOTE.descriptor())).toList());
                    if (presenterCall != null) {
                        candidates.computeIfAbsent(presenterCall, ignored -> new ArrayList<>()).add(id(method));
                    }
                });
        // If zero or several presenter methods carry the string, the inner unique yields null. No
        // key equals null, so the default empty list makes the result null.
        return unique(candidates.getOrDefault(unique(presenterMethods), List.of()));
    }

    /**
     * Returns the one method outside the primary's class but within its package prefix that has
     * the same name and descriptor and calls the resolved primary exactly. Otherwise it returns
     * null.
     */
    private static MethodId findHistoryDelegate(List<String> apks, MethodId primary) throws IOException {
        var owner = primary.owner();
        // The prefix keeps the trailing dot: "yz4.p" gives "yz4.". The filter therefore also
        // admits classes in subpackages under that prefix.
        var prefix = owner.substring(0, owner.lastIndexOf('.') + 1);
        var candidates = new ArrayList<MethodId>();
        visit(apks, className -> className.startsWith(prefix) && !className.equals(owner), (className, method) -> {
            if (!method.getName().equals(primary.name()) || !descriptor(method).equals(primary.descriptor())) return;
            if (references(method).stream().anyMatch(reference ->
                    reference instanceof MethodReference call && id(call).equals(primary))) {
                candidates.add(id(method));
            }
        });
        return unique(candidates);
    }

    /**
     * Walks every class of every APK, which is the costliest pass here. It looks for bodies that
     * reference NoteDetailService and call queryNoteDetailFeedData3Up, and collects the gathered
     * candidates those bodies call.
     */
    private static MethodId findDetailServiceFactory(List<String> apks, List<MethodId> candidates) throws IOException {
        var factories = new HashSet<MethodId>();
        visit(apks, owner -> true, (owner, method) -> {
            var references = references(method);
            if (references.stream().noneMatch(reference -> reference instanceof TypeReference type &&
                    type.getType().equals("Lcom/xingin/notebase/notedetail/service/NoteDetailService;")) ||
                    references.stream().noneMatch(reference -> reference instanceof MethodReference call &&
                            call.getDefiningClass().equals("Lcom/xingin/notebase/notedetail/service/NoteDetailService;") &&
                            call.getName().equals("queryNoteDetailFeedData3Up"))) {
                return;
            }
            references.stream().filter(MethodReference.class::isInstance)
                    .map(MethodReference.class::cast)
                    .filter(call -> descriptor(call).equals(NOTE_SERVICE_FACTORY.descriptor()))
                    .map(HostDexScanner::id).filter(candidates::contains)
                    .forEach(factories::add);
        });
        // Several distinct factories called from such bodies count as ambiguous, like none.
        return factories.size() == 1 ? factories.iterator().next() : null;
    }

    /**
     * Recognizes the factory by three marker strings, a call with a (String, Class) -> Object
     * descriptor, and a call to another class's method with the factory's own descriptor.
     */
    private static boolean isNoteServiceFactory(Method method) {
        var references = references(method);
        var strings = references.stream().filter(StringReference.class::isInstance)
                .map(StringReference.class::cast).map(StringReference::getString).toList();
        if (!strings.containsAll(List.of("edith", "getEdithApi exception = ", "XhsApi"))) return false;
        var calls = references.stream().filter(MethodReference.class::isInstance)
                .map(MethodReference.class::cast).toList();
        return calls.stream().anyMatch(call ->
                        descriptor(call).equals("(Ljava/lang/String;Ljava/lang/Class;)Ljava/lang/Object;")) &&
                calls.stream().anyMatch(call -> !call.getDefiningClass().equals(method.getDefiningClass()) &&
                        descriptor(call).equals(NOTE_SERVICE_FACTORY.descriptor()));
    }

    /**
     * Literal tracking follows instruction order. Each literal must be set by the instruction
     * directly before the findChildViewById invoke, so a move between the const and the call hides
     * it.
     */
    private static boolean bindsCityNoteActions(Method method) {
        var implementation = method.getImplementation();
        if (implementation == null) return false;
        var hasLike = false;
        var hasCount = false;
        int literal = 0;
        for (var instruction : implementation.getInstructions()) {
            if (instruction instanceof ReferenceInstruction referenceInstruction) {
                var reference = referenceInstruction.getReference();
                if (reference instanceof MethodReference call &&
                        call.getDefiningClass().equals("Landroidx/viewbinding/ViewBindings;") &&
                        call.getName().equals("findChildViewById")) {
                    // Uses |= so that one match anywhere in the body suffices. The two literals
                    // may reach separate findChildViewById calls in any order.
                    hasLike |= literal == CITY_NOTE_LIKE;
                    hasCount |= literal == CITY_NOTE_LIKE_COUNT;
                }
            }
            // Updated after the reference check, so at an invoke it still holds the previous
            // instruction's literal. Any instruction without a narrow literal resets it to 0.
            literal = instruction instanceof NarrowLiteralInstruction narrow
                    ? narrow.getNarrowLiteral() : 0;
        }
        return hasLike && hasCount && references(method).stream()
                .anyMatch(reference -> reference instanceof MethodReference call &&
                        call.getDefiningClass().equals("Lcom/xingin/redview/databinding/RedViewNoteCardBottomRightBinding;") &&
                        call.getName().equals("<init>"));
    }

    /**
     * The descriptor must equal the role's exactly. The two akd.n0 roles are recognized through
     * the FeedCustomMultiTypeAdapter type, and adapter roles by exact identity plus log strings.
     */
    private static boolean isFeedBinding(MethodId role, MethodId actual, Method method) {
        if (!role.descriptor().equals(actual.descriptor())) return false;
        // Both akd.n0 roles need a field typed as the adapter. The constructor role must also
        // construct the adapter; role "a" must call clear, addAll and notifyDataSetChanged, on any
        // owner.
        if (role.owner().equals("akd.n0") &&
                (role.name().equals("<init>") || role.name().equals("a"))) {
            var references = references(method);
            if (references.stream().noneMatch(reference -> reference instanceof FieldReference field &&
                    field.getType().equals(FEED_ADAPTER_TYPE))) {
                return false;
            }
            var calls = references.stream().filter(MethodReference.class::isInstance)
                    .map(MethodReference.class::cast).toList();
            if (role.name().equals("<init>")) {
                return calls.stream().anyMatch(call -> call.getDefiningClass().equals(FEED_ADAPTER_TYPE) &&
                        call.getName().equals("<init>"));
            }
            return List.of("clear", "addAll", "notifyDataSetChanged").stream()
                    .allMatch(name -> calls.stream().anyMatch(call -> call.getName().equals(name)));
        }
        // Adapter roles must equal the visited method exactly, so only owner, name and descriptor
        // already in that form are accepted.
        if (!role.owner().equals(FEED_ADAPTER) || !role.equals(actual)) return false;
        var references = references(method);
        return switch (role.name()) {
            case "onBindViewHolder" -> hasStrings(references, "FeedCustomMultiTypeAdapter");
            case "onViewRecycled" -> hasStrings(references, "FeedCustomMultiTypeAdapter", "onViewRecycled() holder: ") &&
                    calls(references, "Landroidx/recyclerview/widget/RecyclerView$ViewHolder;",
                            "getAdapterPosition", "()I");
            default -> false;
        };
    }

    /**
     * Besides the log strings, the body must call an own-class method that takes the class itself
     * followed by a Bundle and returns void.
     */
    private static boolean isChatCreate(Method method) {
        var references = references(method);
        return hasStrings(references, "LancetHook", "Error in activity onCreate hook") &&
                calls(references, method.getDefiningClass(), null,
                        "(" + method.getDefiningClass() + "Landroid/os/Bundle;)V");
    }

    /**
     * A match needs the NORMAL ReplyModeData$Normal.INSTANCE read and iput-object writes to
     * own-class fields of the MessageBean, String and ReplyModeData types.
     */
    private static boolean clearsQuote(MethodId role, Method method) {
        var implementation = method.getImplementation();
        if (implementation == null || !CLEAR_QUOTE.owner().equals(role.owner()) ||
                !CLEAR_QUOTE.descriptor().equals(role.descriptor())) {
            return false;
        }
        var writes = new HashSet<String>();
        boolean resetsMode = false;
        for (var instruction : implementation.getInstructions()) {
            if (!(instruction instanceof ReferenceInstruction reference) ||
                    !(reference.getReference() instanceof FieldReference field)) {
                continue;
            }
            // Only instance writes to the method's own class count. The set holds field types, so
            // two writes of the same type count once.
            if (instruction.getOpcode() == Opcode.IPUT_OBJECT &&
                    field.getDefiningClass().equals(method.getDefiningClass())) {
                writes.add(field.getType());
            }
            // Only an sget-object of that exact static field sets resetsMode, and its position
            // relative to the writes is not checked.
            if (instruction.getOpcode() == Opcode.SGET_OBJECT &&
                    field.getName().equals("INSTANCE") &&
                    field.getDefiningClass().equals("Lcom/xingin/im/entities/ReplyModeData$Normal;")) {
                resetsMode = true;
            }
        }
        return resetsMode && writes.containsAll(List.of(
                "Lcom/xingin/chatbase/bean/MessageBean;",
                "Ljava/lang/String;",
                "Lcom/xingin/im/entities/ReplyModeData;"));
    }

    /**
     * Apart from owner and descriptor, a single Kotlin getValue() call of any Kotlin class is
     * enough.
     */
    private static boolean isChatList(MethodId role, Method method) {
        if (!CHAT_LIST.owner().equals(role.owner()) ||
                !CHAT_LIST.descriptor().equals(role.descriptor())) {
            return false;
        }
        return references(method).stream().anyMatch(reference -> reference instanceof MethodReference call &&
                call.getDefiningClass().startsWith("Lkotlin/") &&
                call.getName().equals("getValue") &&
                descriptor(call).equals("()Ljava/lang/Object;"));
    }

    /**
     * Requires a three-register int[] filled-new-array, the narrow literals 2001 and 8003, an
     * own-class int field "pushStatus", and a Kotlin collections call taking (int[], int).
     */
    private static boolean isQuoteStatus(MethodId role, Method method) {
        if (!CAN_QUOTE.owner().equals(role.owner()) ||
                !CAN_QUOTE.descriptor().equals(role.descriptor())) return false;
        var implementation = method.getImplementation();
        if (implementation == null) return false;
        boolean hasStatusArray = false;
        boolean hasStatusZero = false;
        boolean hasReplyType = false;
        for (var instruction : implementation.getInstructions()) {
            if (instruction.getOpcode() == Opcode.FILLED_NEW_ARRAY ||
                    instruction.getOpcode() == Opcode.FILLED_NEW_ARRAY_RANGE) {
                // The opcode check comes first, and each flag accumulates with |=, so any one
                // qualifying array in the body is enough.
                hasStatusArray |= instruction instanceof VariableRegisterInstruction statuses &&
                        statuses.getRegisterCount() == 3 &&
                        instruction instanceof ReferenceInstruction reference &&
                        reference.getReference() instanceof TypeReference type &&
                        type.getType().equals("[I");
            }
            if (instruction instanceof NarrowLiteralInstruction literal) {
                hasStatusZero |= literal.getNarrowLiteral() == 2001;
                hasReplyType |= literal.getNarrowLiteral() == 8003;
            }
        }
        var references = references(method);
        return hasStatusArray && hasStatusZero && hasReplyType &&
                references.stream().anyMatch(reference -> reference instanceof FieldReference field &&
                        field.getDefiningClass().equals(method.getDefiningClass()) &&
                        field.getName().equals("pushStatus") && field.getType().equals("I")) &&
                references.stream().anyMatch(reference -> reference instanceof MethodReference call &&
                        call.getDefiningClass().startsWith("Lkotlin/collections/") &&
                        (descriptor(call).equals("([II)I") || descriptor(call).equals("([II)Z")));
    }

    /**
     * Looks for a super call to MultiTypeAdapter with CHAT_LIST_BIND's name and descriptor, plus
     * the position log string.
     */
    private static boolean isChatListBind(Method method) {
        var references = references(method);
        return calls(references, "Lcom/drakeet/multitype/MultiTypeAdapter;",
                CHAT_LIST_BIND.name(), CHAT_LIST_BIND.descriptor()) &&
                hasStrings(references, "ChatRecyclerViewOpt onBindViewHolder position: ");
    }

    /**
     * The holder is the candidate's first parameter type. The body must read a MsgUIData-typed
     * field of that holder and call an own-class method with TEXT_BUBBLE's descriptor.
     */
    private static boolean isChatTextRow(MethodId role, Method method) {
        if (!TEXT_ROW.owner().equals(role.owner()) ||
                !role.descriptor().endsWith(";ILjava/util/List;)V")) return false;
        var holder = method.getParameterTypes().get(0).toString();
        var references = references(method);
        return references.stream().anyMatch(reference -> reference instanceof FieldReference field &&
                holder.equals(field.getDefiningClass()) &&
                "Lcom/xingin/chatbase/bean/MsgUIData;".equals(field.getType())) &&
                calls(references, method.getDefiningClass(), null, TEXT_BUBBLE.descriptor());
    }

    /**
     * Any own-class field reference plus a Kotlin getValue() call is enough once owner and
     * descriptor match TEXT_BUBBLE.
     */
    private static boolean isChatTextBubble(MethodId role, Method method) {
        if (!TEXT_BUBBLE.owner().equals(role.owner()) ||
                !TEXT_BUBBLE.descriptor().equals(role.descriptor())) return false;
        var references = references(method);
        return references.stream().anyMatch(reference -> reference instanceof FieldReference field &&
                field.getDefiningClass().equals(method.getDefiningClass())) &&
                references.stream().anyMatch(reference -> reference instanceof MethodReference call &&
                        call.getName().equals("getValue") &&
                        call.getDefiningClass().startsWith("Lkotlin/") &&
                        descriptor(call).equals("()Ljava/lang/Object;"));
    }

    /**
     * Requires the "TYPE_LINKED" string and the banner info and banner image calls, with no order
     * between them.
     */
    private static boolean isShareUser(Method method) {
        var references = references(method);
        return hasStrings(references, "TYPE_LINKED") &&
                calls(references, USER_INFO, "getBannerInfo", "()Lcom/xingin/profile/BannerInfo;") &&
                calls(references, "Lcom/xingin/profile/BannerInfo;", "getImage", "()Ljava/lang/String;");
    }

    /**
     * Looks for a constructor call whose parameters start with SHARE_FACTORY's own parameters plus
     * an extra int, and whose last parameter is DefaultConstructorMarker. substring(0,
     * indexOf(')')) drops ')' and the return type, leaving "(…Z" before "I" is appended.
     */
    private static boolean isShareFactory(Method method) {
        var references = references(method);
        return hasStrings(references, "TYPE_LINKED", "TYPE_DOWNLOAD_IMAGE", "TYPE_DOWNLOAD_VIDEO") &&
                references.stream().anyMatch(reference -> reference instanceof MethodReference call &&
                        call.getName().equals("<init>") &&
                        descriptor(call).startsWith(SHARE_FACTORY.descriptor().substring(0,
                                SHARE_FACTORY.descriptor().indexOf(')')) + "I") &&
                        descriptor(call).endsWith("Lkotlin/jvm/internal/DefaultConstructorMarker;)V"));
    }

    /**
     * Returns an empty list unless the marker strings and NoteItemBean.getId() call are present.
     * scan treats an empty result as no match.
     */
    private static List<String> noteShareCallbacks(Method method) {
        var references = references(method);
        if (!hasStrings(references, "NoteShare", "share_page_source") ||
                !calls(references, NOTE_ITEM, "getId", "()Ljava/lang/String;")) {
            return List.of();
        }
        // Keeps constructors with more than five parameters whose parameters 1, 2 and 4
        // (zero-based) are NoteItemBean, ShareEntity and Activity. Owners are returned dotted and
        // deduplicated, the form scan compares with candidate owners.
        return references.stream().filter(MethodReference.class::isInstance)
                .map(MethodReference.class::cast)
                .filter(call -> call.getName().equals("<init>") &&
                        call.getParameterTypes().size() > 5 &&
                        NOTE_ITEM.contentEquals(call.getParameterTypes().get(1)) &&
                        SHARE_ENTITY.contentEquals(call.getParameterTypes().get(2)) &&
                        "Landroid/app/Activity;".contentEquals(call.getParameterTypes().get(4)))
                .map(call -> dotted(call.getDefiningClass())).distinct().toList();
    }

    /**
     * This check alone accepts any invoke body with these strings. The SHARE_NOTE owner filter
     * after resolution is what narrows it to one class.
     */
    private static boolean isNoteShareCallback(Method method) {
        var references = references(method);
        return hasStrings(references, "NoteShare", "button_share",
                "share_extra_info") &&
                calls(references, NOTE_ITEM, "getId", "()Ljava/lang/String;");
    }

    /**
     * Every required string must occur somewhere among the references; order and repeats do not
     * matter. An empty required list always passes.
     */
    private static boolean hasStrings(List<Reference> references, String... required) {
        return references.stream().filter(StringReference.class::isInstance)
                .map(StringReference.class::cast).map(StringReference::getString).toList().containsAll(List.of(required));
    }

    /**
     * Requires exactly one referenced call with the method's own descriptor. Its owner must be the
     * type of an own-class field, so the method forwards through a stored object.
     */
    private static boolean isShareForwarder(Method method) {
        var references = references(method);
        var sameDescriptor = references.stream().filter(MethodReference.class::isInstance)
                .map(MethodReference.class::cast)
                .filter(call -> descriptor(call).equals(descriptor(method))).toList();
        if (sameDescriptor.size() != 1) return false;
        var target = sameDescriptor.get(0).getDefiningClass();
        return references.stream().anyMatch(reference -> reference instanceof FieldReference field &&
                field.getDefiningClass().equals(method.getDefiningClass()) &&
                field.getType().equals(target));
    }

    /**
     * Each voice role has its own match. r0 compares normalized descriptors, while the others
     * demand exact descriptors, x0 against a fixed MsgUIData descriptor.
     */
    private static boolean matchesVoiceRole(MethodId role, MethodId actual, Method method,
                                            Normalizer normalizer) {
        var references = references(method);
        return switch (role.name()) {
            case "D0", "G0" -> role.descriptor().equals(actual.descriptor()) &&
                    isVoiceLabelGetter(role, method, references);
            case "K0" -> actual.descriptor().equals(role.descriptor()) &&
                    calls(references, "Lcom/airbnb/lottie/LottieAnimationView;", "getProgress", "()F") &&
                    calls(references, "Lcom/airbnb/lottie/LottieAnimationView;", "setProgress", "(F)V") &&
                    references.stream().anyMatch(reference -> reference instanceof MethodReference call &&
                            call.getDefiningClass().equals(method.getDefiningClass()) &&
                            descriptor(call).equals("(Z)V") &&
                            !call.getName().equals(method.getName()));
            // Normalizing lets r0 match even when its parameter types use different short class
            // names.
            case "r0" -> normalizer.descriptor(role.descriptor()).equals(normalizer.descriptor(actual.descriptor())) &&
                    hasStrings(references, "firstUnReadVoice", "updateConvertState");
            case "x0" -> actual.descriptor().equals("(Lcom/xingin/chatbase/bean/MsgUIData;)V") &&
                    hasStrings(references, "#14000000") &&
                    calls(references, "Lcom/xingin/chatbase/bean/MsgVoiceBean;", "h", "()I") &&
                    calls(references, "Landroid/widget/TextView;", "setTextColor", "(I)V") &&
                    calls(references, "Landroid/widget/TextView;", "setMaxWidth", "(I)V");
            default -> false;
        };
    }

    /**
     * Maps D0 to field "z" and G0 to field "A". The body must reference exactly one distinct
     * own-class Lazy field, with that name, and call Lazy.getValue().
     */
    private static boolean isVoiceLabelGetter(MethodId role, Method method,
                                              List<Reference> references) {
        var fieldName = switch (role.name()) {
            case "D0" -> "z";
            case "G0" -> "A";
            default -> null;
        };
        if (fieldName == null) return false;
        var lazyFields = references.stream().filter(FieldReference.class::isInstance)
                .map(FieldReference.class::cast)
                .filter(field -> field.getDefiningClass().equals(method.getDefiningClass()) &&
                        field.getType().equals("Lkotlin/Lazy;")).map(FieldReference::getName).toList();
        return fieldName.equals(unique(lazyFields)) &&
                references.stream().anyMatch(reference -> reference instanceof MethodReference call &&
                        call.getDefiningClass().equals("Lkotlin/Lazy;") &&
                        call.getName().equals("getValue") &&
                        descriptor(call).equals("()Ljava/lang/Object;"));
    }

    /**
     * Resolves a rule only when exactly one of its candidates is not yet assigned and that
     * candidate appears exactly once across all open rules' lists. With A=[m1] and B=[m1, m2], m1
     * is seen twice, so A stays open; B has two unused candidates and stays open too.
     */
    private static void addUnique(Map<MethodId, MethodId> resolved,
                                  Map<MethodId, List<MethodId>> candidates) {
        // Snapshot taken before this round. Values assigned in this round are not added, but the
        // seen==1 rule already stops two open rules in one round from taking the same method.
        var used = new HashSet<>(resolved.values());
        // Counts every occurrence, duplicates within one list included. A rule listing [m1, m1]
        // has two unused entries and cannot resolve.
        var seen = new HashMap<MethodId, Integer>();
        candidates.forEach((rule, values) -> {
            if (!resolved.containsKey(rule)) {
                values.forEach(value -> seen.merge(value, 1, Integer::sum));
            }
        });
        candidates.forEach((rule, values) -> {
            if (resolved.containsKey(rule)) return;
            var unused = values.stream().filter(value -> !used.contains(value)).toList();
            // seen.get cannot be null here, because every value of an open rule was counted in the
            // first loop.
            if (unused.size() == 1 && seen.get(unused.get(0)) == 1) {
                resolved.put(rule, unused.get(0));
            }
        });
    }

    /**
     * First finds exactly one update method on SIDEBAR_OWNER, then exactly one matching
     * onBindViewHolder among the virtual methods of dex files holding the binder log string.
     * Returns null if either phase is ambiguous or empty.
     */
    static Sidebar findSidebar(List<String> apks) throws IOException {
        var updates = new ArrayList<SidebarUpdate>();
        visit(apks, SIDEBAR_OWNER::equals, (owner, method) -> {
            if (!SIDEBAR_DESCRIPTOR.equals(descriptor(method)) || !isSidebarUpdate(method)) return;
            var references = references(method);
            // The first own-class field whose type is a class rather than a primitive or array,
            // and not a MultiTypeAdapter, gives the rows type in descriptor form. "First" follows
            // reference order.
            var rows = references.stream().filter(FieldReference.class::isInstance)
                    .map(FieldReference.class::cast)
                    .filter(field -> dotted(field.getDefiningClass()).equals(owner) &&
                            field.getType().startsWith("L") &&
                            !field.getType().contains("MultiTypeAdapter"))
                    .map(FieldReference::getType).findFirst().orElse(null);
            if (rows == null) return;
            // Takes the first ArrayList field defined on the rows type, in reference order.
            var rowFields = references.stream().filter(FieldReference.class::isInstance)
                    .map(FieldReference.class::cast)
                    .filter(field -> field.getDefiningClass().equals(rows) &&
                            field.getType().equals("Ljava/util/ArrayList;"))
                    .map(FieldReference::getName).findFirst();
            var calls = references.stream().filter(MethodReference.class::isInstance)
                    .map(MethodReference.class::cast).toList();
            // The item type must be the single distinct parameter of void one-argument calls on
            // the rows type. Two different such types make item null and discard this method.
            var item = unique(calls.stream().filter(call -> call.getDefiningClass().equals(rows) &&
                            call.getReturnType().equals("V") &&
                            call.getParameterTypes().size() == 1)
                    .map(call -> call.getParameterTypes().get(0).toString())
                    .filter(type -> type.startsWith("L")).toList());
            // The adapter's List setter must resolve to one distinct method, the same write
            // isSidebarUpdate required.
            var write = unique(calls.stream().filter(call -> call.getDefiningClass().equals(
                            "Lcom/drakeet/multitype/MultiTypeAdapter;") &&
                            descriptor(call).equals("(Ljava/util/List;)V"))
                    .map(HostDexScanner::id).toList());
            // Once any LIST_DIVIDER field is referenced the flag stays set. The first no-arg
            // constructor call after it supplies the gap class, and none after it leaves gap null.
            var afterDivider = false;
            String gap = null;
            for (var reference : references) {
                if (reference instanceof FieldReference field &&
                        field.getName().equals("LIST_DIVIDER")) afterDivider = true;
                if (!afterDivider || !(reference instanceof MethodReference call)) continue;
                if (call.getName().equals("<init>") && descriptor(call).equals("()V")) {
                    gap = dotted(call.getDefiningClass());
                    break;
                }
            }
            if (rowFields.isPresent() && item != null && write != null && gap != null) {
                // All distinct field references of the update method are kept for phase 2, where
                // they help find the holder field through a factory class.
                var modelFields = references.stream().filter(FieldReference.class::isInstance)
                        .map(FieldReference.class::cast).distinct().toList();
                updates.add(new SidebarUpdate(id(method), rowFields.get(), write,
                        dotted(item), gap, modelFields));
            }
        });
        // Phase 2 is skipped entirely unless exactly one update method qualified.
        if (updates.size() != 1) return null;
        var update = updates.get(0);
        var binds = new ArrayList<SidebarBind>();
        for (var apk : apks) {
            // The required string lets visitClasses skip whole dex files without it. The body
            // check below still matches by substring.
            visitClasses(apk, "DynamicBaseItemViewBinder onBindViewHolder tag:", type -> {
                for (var method : type.getVirtualMethods()) {
                    if (!method.getName().equals("onBindViewHolder") ||
                            !descriptor(method).equals("(Landroidx/recyclerview/widget/RecyclerView$ViewHolder;" +
                                    "Ljava/lang/Object;Ljava/util/List;)V")) {
                        continue;
                    }
                    var references = references(method);
                    if (references.stream().noneMatch(reference -> reference instanceof StringReference value &&
                            value.getString().contains("DynamicBaseItemViewBinder onBindViewHolder"))) {
                        continue;
                    }
                    var click = unique(references.stream().filter(MethodReference.class::isInstance)
                            .map(MethodReference.class::cast)
                            .filter(call -> call.getParameterTypes().size() == 5 &&
                                    call.getReturnType().equals("V") &&
                                    call.getParameterTypes().get(1).toString().equals("Landroid/view/View;") &&
                                    call.getParameterTypes().get(4).toString().equals("Lkotlin/jvm/functions/Function0;"))
                            .map(HostDexScanner::id).toList());
                    if (click == null) continue;
                    // Assumes the click target's first parameter is a class type.
                    // "(Lp/H;Landroid/view/View;…)V" gives "Lp/H;", the holder type.
                    var holder = click.descriptor().substring(1, click.descriptor().indexOf(';') + 1);
                    var fieldReferences = references.stream().filter(FieldReference.class::isInstance)
                            .map(FieldReference.class::cast).toList();
                    var holderField = unique(fieldReferences.stream().filter(field -> field.getType().equals(holder)).toList());
                    // When the bind body does not touch a holder-typed field itself, the class of
                    // a unique no-argument call returning the holder is looked up in the update
                    // method's fields instead.
                    if (holderField == null) {
                        var factory = unique(references.stream().filter(MethodReference.class::isInstance)
                                .map(MethodReference.class::cast)
                                .filter(call -> call.getParameterTypes().isEmpty() &&
                                        call.getReturnType().equals(holder))
                                .map(MethodReference::getDefiningClass).toList());
                        // factory may be null, in which case no field's defining class equals it
                        // and holderField stays null.
                        holderField = unique(update.modelFields().stream()
                                .filter(field -> field.getDefiningClass().equals(factory) &&
                                        field.getType().equals(holder)).toList());
                    }
                    if (holderField == null) continue;
                    var cardClass = holderField.getDefiningClass();
                    var source = unique(fieldReferences.stream()
                            .filter(field -> field.getDefiningClass().equals(cardClass) &&
                                    field.getType().equals("Ljava/lang/String;"))
                            .map(FieldReference::getName).toList());
                    var corners = fieldReferences.stream().filter(field -> field.getDefiningClass().equals(cardClass) &&
                            field.getType().equals("Z")).map(FieldReference::getName).distinct().toList();
                    // Needs one String field on the card class and exactly two distinct boolean
                    // fields, which become corners in reference order.
                    if (source != null && corners.size() == 2) {
                        binds.add(new SidebarBind(id(method), click, source, holderField.getName(), corners));
                    }
                }
            });
        }
        // Counts matches across all APKs, so the same binder found in two APKs is ambiguous.
        if (binds.size() != 1) return null;
        var bind = binds.get(0);
        return new Sidebar(update.method(), update.rows(), update.write(), update.item(), update.gap(),
                bind.method(), bind.click(), bind.source(), bind.dataField(), bind.corners());
    }

    /**
     * Deduplicates first, so [x, x] yields x. An empty list and several distinct values both give
     * null, which callers cannot tell apart.
     */
    private static <T> T unique(List<T> values) {
        var unique = values.stream().distinct().toList();
        return unique.size() == 1 ? unique.get(0) : null;
    }

    /**
     * Keeps only reference-carrying instructions, in instruction order. Abstract and native
     * methods give an empty list, so every predicate built on it fails for them.
     */
    private static List<Reference> references(Method method) {
        var result = new ArrayList<Reference>();
        var implementation = method.getImplementation();
        if (implementation == null) return result;
        for (var instruction : implementation.getInstructions()) {
            if (instruction instanceof ReferenceInstruction reference) {
                result.add(reference.getReference());
            }
        }
        return result;
    }

    /**
     * Also accepts dexlib2 Method definitions, since Method extends MethodReference. The owner
     * comes back dotted, the descriptor in slash form.
     */
    private static MethodId id(MethodReference reference) {
        return new MethodId(dotted(reference.getDefiningClass()), reference.getName(), descriptor(reference));
    }

    /**
     * All three signals must appear, each anywhere in the body: the "updateUI:" and
     * "creator_center" strings and a MultiTypeAdapter (List) setter call.
     */
    private static boolean isSidebarUpdate(Method method) {
        var implementation = method.getImplementation();
        if (implementation == null) return false;
        boolean hasUpdateMarker = false;
        boolean hasCreatorMarker = false;
        boolean hasAdapterWrite = false;
        for (var instruction : implementation.getInstructions()) {
            if (!(instruction instanceof ReferenceInstruction reference)) continue;
            if (reference.getReference() instanceof StringReference string) {
                hasUpdateMarker |= "updateUI:".equals(string.getString());
                hasCreatorMarker |= "creator_center".equals(string.getString());
                continue;
            }
            if (reference.getReference() instanceof MethodReference call) {
                hasAdapterWrite |= "Lcom/drakeet/multitype/MultiTypeAdapter;".equals(call.getDefiningClass()) &&
                        "(Ljava/util/List;)V".equals(descriptor(call));
            }
        }
        return hasUpdateMarker && hasCreatorMarker && hasAdapterWrite;
    }

    /**
     * Receives the dotted owner alongside each method, so callers can compare against dotted
     * constants without converting.
     */
    interface MethodVisitor {
        void accept(String owner, Method method);
    }

    static void visit(List<String> apks, Predicate<String> ownerFilter,
                      MethodVisitor visitor) throws IOException {
        visit(apks, ownerFilter, visitor, ignored -> {});
    }

    /**
     * The counter lives in an array so the lambda can increment it. progress gets a running total
     * across all APKs: 1, 2, 3 and so on, one per dex entry.
     */
    private static void visit(List<String> apks, Predicate<String> ownerFilter,
                              MethodVisitor visitor, IntConsumer progress) throws IOException {
        int[] count = {0};
        for (var apk : apks) {
            visitClasses(apk, null, type -> {
                var owner = dotted(type.getType());
                if (ownerFilter.test(owner)) {
                    // The filter is evaluated once per class, and every method of an accepted
                    // class reaches the visitor.
                    for (var method : type.getMethods()) {
                        visitor.accept(owner, method);
                    }
                }
            }, () -> progress.accept(++count[0]));
        }
    }

    private static void visitClasses(String apk, String requiredString,
                                     Consumer<DexBackedClassDef> visitor) throws IOException {
        visitClasses(apk, requiredString, visitor, () -> {});
    }

    /**
     * Opens each APK as a zip and parses every top-level classes*.dex entry independently, with
     * the default opcode set. Classes are handed over one at a time.
     */
    private static void visitClasses(String apk, String requiredString,
                                     Consumer<DexBackedClassDef> visitor,
                                     Runnable finishedEntry) throws IOException {
        try (var zip = new ZipFile(apk)) {
            var entries = zip.entries();
            while (entries.hasMoreElements()) {
                var entry = entries.nextElement();
                if (!isDexEntry(entry.getName())) continue;
                try (var input = new DataInputStream(zip.getInputStream(entry))) {
                    // The whole entry is read into memory. An entry larger than an int can index
                    // makes toIntExact throw ArithmeticException.
                    byte[] bytes = new byte[Math.toIntExact(entry.getSize())];
                    input.readFully(bytes);
                    var dex = new DexBackedDexFile(Opcodes.getDefault(), bytes);
                    // A dex file keeps its string ids sorted, which lets a binary search test for
                    // the exact required string without walking the section.
                    if (requiredString == null ||
                            Collections.binarySearch(dex.getStringSection(), requiredString) >= 0) {
                        dex.getClasses().forEach(visitor);
                    }
                }
                // Runs for every dex entry, including ones skipped for lacking the required
                // string, so progress counts entries read, not entries visited.
                finishedEntry.run();
            }
        }
    }

    /**
     * Concatenates parameter and return types verbatim. Parameters "I" and "Ljava/lang/String;"
     * with return "V" give "(ILjava/lang/String;)V".
     */
    static String descriptor(MethodReference method) {
        var builder = new StringBuilder("(");
        method.getParameterTypes().forEach(builder::append);
        return builder.append(')').append(method.getReturnType()).toString();
    }

    /**
     * Whole-name match, so "lib/classes.dex" or "classes.dex.bak" is not a dex entry.
     */
    static boolean isDexEntry(String name) {
        return DEX_ENTRY.matcher(name).matches();
    }

    /**
     * Used by the raw fingerprint for call owners, so a renamed short trailing class segment does
     * not change Rule.hash, while package segments must still match.
     */
    static String ownerGroup(String owner) {
        return SHORT_OWNER.matcher(owner).replaceAll("_");
    }

    /**
     * Strips the leading 'L' and trailing ';' and turns slashes into dots: "Lkr9/f;" gives
     * "kr9.f".
     */
    static String dotted(String descriptor) {
        return descriptor.substring(1, descriptor.length() - 1).replace('/', '.');
    }

    // Replaces every short (obfuscated-looking) package or class segment with "_".
    private static String normalizedOwner(String owner) {
        // The builder is created only on the first short segment, so an owner with none is
        // returned as the same string. "android.view.View" comes back unchanged.
        StringBuilder builder = null;
        int copied = 0;
        int segmentStart = 0;
        // i runs one past the end so the last segment is closed too. "kr9.f" gives "_._" and
        // "kotlin.jvm.functions.Function0" gives "kotlin._.functions.Function0".
        for (int i = 0; i <= owner.length(); i++) {
            if (i < owner.length() && owner.charAt(i) != '.' && owner.charAt(i) != '$') continue;
            // A short segment is replaced whole by "_". The separator after it is copied with the
            // rest on the next append, because copied moves to i.
            if (shortIdentifier(owner, segmentStart, i)) {
                if (builder == null) builder = new StringBuilder(owner.length());
                builder.append(owner, copied, segmentStart).append('_');
                copied = i;
            }
            segmentStart = i + 1;
        }
        return builder == null ? owner : builder.append(owner, copied, owner.length()).toString();
    }

    /**
     * Rewrites every class type token through normalizedOwner and leaves primitives and array
     * marks alone. "(Lkr9/f;[I)V" gives "(L_._;[I)V"; the output uses dots, so it is only
     * comparable with other normalized descriptors.
     */
    private static String normalizedDescriptor(String descriptor) {
        var matcher = TYPE.matcher(descriptor);
        var result = new StringBuffer(descriptor.length());
        while (matcher.find()) {
            // quoteReplacement is needed because a '$' in an inner-class name would otherwise be
            // read as a group reference by appendReplacement.
            var type = "L" + normalizedOwner(matcher.group(1).replace('/', '.')) + ";";
            matcher.appendReplacement(result, Matcher.quoteReplacement(type));
        }
        return matcher.appendTail(result).toString();
    }

    /**
     * Raw form: owners and field names are kept, except call owners grouped by ownerGroup and call
     * names passed through stableName. Literals are kept as exact values.
     */
    static String fingerprint(Method method) {
        return fingerprint(method, false);
    }

    /**
     * A fresh Normalizer per call, so no cache is shared with scan's instance.
     */
    static String fingerprint(Method method, boolean normalizeNames) {
        return fingerprint(method, normalizeNames ? new Normalizer() : null);
    }

    /**
     * Hashes a length-prefixed token stream: access flags, try-block count, then each
     * instruction's opcode name and operands. It returns "" whenever no stable fingerprint can be
     * made, which scan treats as "never matches".
     */
    private static String fingerprint(Method method, Normalizer normalizer) {
        boolean normalizeNames = normalizer != null;
        var implementation = method.getImplementation();
        if (implementation == null) return "";
        var fingerprint = new StringBuilder();
        token(fingerprint, method.getAccessFlags());
        token(fingerprint, implementation.getTryBlocks().size());
        var instructions = implementation.getInstructions();
        int codeOffset = 0;
        // Only the normalized form skips a PatchProxy prologue. A method that gained or lost one
        // can still match normalizedHash, but not hash.
        int ignoredUntil = normalizeNames ? patchFallbackOffset(instructions) : 0;
        int references = 0;
        for (var instruction : instructions) {
            int instructionOffset = codeOffset;
            codeOffset += instruction.getCodeUnits();
            // The offset is advanced before this check, so skipped instructions still move later
            // instructions to their true code-unit positions.
            if (instructionOffset < ignoredUntil) continue;
            token(fingerprint, instruction.getOpcode().name);
            if (instruction instanceof ReferenceInstruction reference) {
                var value = reference.getReference();
                if (value instanceof MethodReference call) {
                    references++;
                    var owner = dotted(call.getDefiningClass());
                    // Call owners are coarsened in both modes, but field owners and field names
                    // stay raw in raw mode.
                    token(fingerprint, normalizeNames ? normalizer.owner(owner) : ownerGroup(owner));
                    token(fingerprint, stableName(call.getName()));
                    var signature = descriptor(call);
                    token(fingerprint, normalizeNames ? normalizer.descriptor(signature) : signature);
                } else if (value instanceof FieldReference field) {
                    references++;
                    var owner = field.getDefiningClass();
                    token(fingerprint, normalizeNames ? normalizer.descriptor(owner) : owner);
                    token(fingerprint, normalizeNames ? stableName(field.getName()) : field.getName());
                    var type = field.getType();
                    token(fingerprint, normalizeNames ? normalizer.descriptor(type) : type);
                } else if (value instanceof StringReference string) {
                    references++;
                    token(fingerprint, string.getString());
                } else if (value instanceof TypeReference type) {
                    // Type references add a token but are not counted in references, so a body
                    // with only type and literal operands still yields "".
                    var descriptor = type.getType();
                    token(fingerprint, normalizeNames ? normalizer.descriptor(descriptor) : descriptor);
                } else {
                    // Any other reference kind aborts the whole fingerprint, not just this
                    // instruction.
                    return "";
                }
            } else if (instruction instanceof NarrowLiteralInstruction literal) {
                int value = literal.getNarrowLiteral();
                // In normalized mode a literal of 10000 or more, or -10000 or less, becomes
                // "large": 12345 gives "large" while -9999 stays "-9999". Wide literals add no
                // operand token in either mode.
                token(fingerprint, normalizeNames && (value >= 10000 || value <= -10000) ? "large" : value);
            }
        }
        // A method without any method, field or string reference gets "". Otherwise the result is
        // the lowercase hex SHA-256 of the token stream.
        return references == 0 ? "" : sha256(fingerprint.toString());
    }

    // Finds where the original body starts behind a Robust PatchProxy prologue; 0 when there is none.
    private static int patchFallbackOffset(Iterable<? extends Instruction> instructions) {
        // Accepts only this shape within the first 96 code units: a PatchProxy proxy* call, a
        // support check on its result, one forward if-eqz, at least one return before the branch
        // target, and an instruction starting exactly at that target.
        int bodyOffset = 0;
        int offset = 0;
        boolean returnsBeforeBody = false;
        boolean returnedResult = false;
        boolean returnedVoid = false;
        boolean checkedSupport = false;
        for (var instruction : instructions) {
            // Checked at the start of each instruction. Landing exactly on the target with a prior
            // return yields the target. Stepping past it, meaning the target falls inside an
            // instruction, yields 0.
            if (bodyOffset > 0 && offset >= bodyOffset) {
                return offset == bodyOffset && returnsBeforeBody ? bodyOffset : 0;
            }
            // The prologue must reach its branch target within 96 code units. Longer heads are
            // treated as ordinary code.
            if (offset > 96) return 0;
            if (instruction instanceof ReferenceInstruction reference) {
                var value = reference.getReference();
                // Each proxy* call resets both flags from its own return type, so only the most
                // recent proxy call decides how support is checked.
                if (value instanceof MethodReference call &&
                        call.getDefiningClass().equals("Lcom/xingin/robust/PatchProxy;") &&
                        call.getName().startsWith("proxy")) {
                    returnedResult = call.getReturnType().equals(
                            "Lcom/xingin/robust/PatchProxyResult;");
                    returnedVoid = call.getReturnType().equals("Z") &&
                            call.getName().startsWith("proxyVoid");
                }
                if (value instanceof FieldReference field &&
                        returnedResult &&
                        field.getDefiningClass().equals("Lcom/xingin/robust/PatchProxyResult;") &&
                        field.getName().equals("isSupported") &&
                        field.getType().equals("Z")) {
                    checkedSupport = true;
                }
            }
            // For proxyVoid* the boolean result being moved into a register counts as the support
            // check. For result objects, reading isSupported does.
            if (returnedVoid && instruction.getOpcode() == Opcode.MOVE_RESULT) {
                checkedSupport = true;
            }
            if (instruction instanceof OffsetInstruction branch) {
                // The first branch of any kind must be a forward if-eqz after the support check,
                // and any later branch before the target aborts. With if-eqz at 6 and code offset
                // 5, bodyOffset becomes 11.
                if (bodyOffset != 0 || !checkedSupport ||
                        instruction.getOpcode() != Opcode.IF_EQZ ||
                        branch.getCodeOffset() <= 0) {
                    return 0;
                }
                bodyOffset = offset + branch.getCodeOffset();
            } else {
                var opcode = instruction.getOpcode();
                if (opcode == Opcode.RETURN_VOID ||
                        opcode == Opcode.RETURN ||
                        opcode == Opcode.RETURN_OBJECT ||
                        opcode == Opcode.RETURN_WIDE) {
                    // A return before the branch means the method ends inside what would be the
                    // prologue, so nothing is skipped.
                    if (bodyOffset == 0) return 0;
                    returnsBeforeBody = true;
                }
            }
            offset += instruction.getCodeUnits();
        }
        return 0;
    }

    /**
     * Short names such as "D" or "Ud" become "_". Longer names and "<init>" stay as they are,
     * since '<' is not a letter.
     */
    private static String stableName(String name) {
        return shortIdentifier(name, 0, name.length()) ? "_" : name;
    }

    /**
     * True for one to three characters that start with an ASCII letter and continue with letters
     * or digits. "g0" and "kr9" qualify; "", "_a" and "abcd" do not.
     */
    private static boolean shortIdentifier(String value, int start, int end) {
        if (start == end || end - start > 3 || !asciiLetter(value.charAt(start))) return false;
        for (int i = start + 1; i < end; i++) {
            char next = value.charAt(i);
            if (!asciiLetter(next) && !(next >= '0' && next <= '9')) return false;
        }
        return true;
    }

    /**
     * The length prefix keeps token boundaries unambiguous: "ab" then "c" gives "2:ab1:c", while
     * "a" then "bc" gives "1:a2:bc".
     */
    private static void token(StringBuilder builder, Object value) {
        var text = value.toString();
        builder.append(text.length()).append(':').append(text);
    }

    /**
     * Always 64 lowercase hex characters: Character.forDigit with radix 16 emits lowercase, and
     * each byte adds two nibbles.
     */
    static String sha256(String input) {
        try {
            var digest = MessageDigest.getInstance("SHA-256")
                    .digest(input.getBytes(StandardCharsets.UTF_8));
            var result = new StringBuilder(digest.length * 2);
            for (byte value : digest) {
                result.append(Character.forDigit((value >>> 4) & 15, 16));
                result.append(Character.forDigit(value & 15, 16));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path is only a wrapper for the
            // checked exception.
            throw new IllegalStateException(e);
        }
    }

    private static boolean asciiLetter(char value) {
        return value >= 'A' && value <= 'Z' || value >= 'a' && value <= 'z';
    }

    /**
     * owner is a dotted class name and descriptor is in slash form, the combination id() produces.
     * Record equality makes it usable as a map key.
     */
    record MethodId(String owner, String name, String descriptor) {
    }

    /**
     * owner holds normalizedOwner output, name holds the stableName and descriptor the
     * normalizedDescriptor of the rule.
     */
    private record Signature(String owner, String name, String descriptor) {
    }

    /**
     * original is the identity a caller asks for; the map scan returns uses it as key. hash and
     * normalizedHash are compared with the raw and normalized fingerprints of candidates.
     */
    record Rule(MethodId original, String hash, String normalizedHash) {
    }

    /**
     * Caches normalizedOwner and normalizedDescriptor results in plain HashMaps for the lifetime
     * of one instance. One instance serves one scan call or one normalized fingerprint call.
     */
    private static final class Normalizer {
        private final Map<String, String> owners = new HashMap<>();
        private final Map<String, String> descriptors = new HashMap<>();

        String owner(String owner) {
            return owners.computeIfAbsent(owner, HostDexScanner::normalizedOwner);
        }

        String descriptor(String descriptor) {
            return descriptors.computeIfAbsent(descriptor, HostDexScanner::normalizedDescriptor);
        }
    }

    /**
     * Combines both findSidebar phases. rows is in descriptor form, item and gap are dotted class
     * names, and source, dataField and corners are field names.
     */
    record Sidebar(MethodId update, String rows, MethodId write, String item, String gap,
                    MethodId bind, MethodId click, String source, String dataField,
                    List<String> corners) {
    }

    /**
     * Intermediate result of findSidebar's first phase. modelFields keeps every distinct field
     * reference of the update method for the holder lookup in phase 2.
     */
    private record SidebarUpdate(MethodId method, String rows, MethodId write, String item,
                                 String gap, List<FieldReference> modelFields) {
    }

    /**
     * Intermediate result of findSidebar's second phase. dataField is the holder field name and
     * corners the two boolean field names on the card class.
     */
    private record SidebarBind(MethodId method, MethodId click, String source, String dataField,
                               List<String> corners) {
    }
}
