/*
 * Watches a chat input for an @ typed at the start of a word, opens a friends popup above the
 * input, and writes the chosen name back as "@name ". Both public constructors wrap their control
 * in a private MentionInput adapter, so the logic below talks to one interface. initialize() must
 * be called to register the key-typed, text-change and key-pressed listeners. The key-typed and
 * text listeners can both see the same @, so showingFriendsList keeps the popup from opening
 * twice. lastAtPosition, the index just after the @, links detection, the search seed in
 * showFriendsList and the replacement in insertFriendName.
 */
package com.zentaria.f914.messages;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * @ 입력 시 친구 리스트 자동 표시
 */
public class AtMentionHandler {

    /**
     * Adapter over the wrapped control; every text, caret and event access in this class goes
     * through it.
     */
    private final MentionInput inputArea;
    /**
     * Replaced by a new dialog each time the list opens; null until the first open.
     */
    private FriendsListDialog friendsDialog;
    private boolean showingFriendsList = false;
    /**
     * Index just after the triggering @, or -1 when no mention is pending; e.g. typing @ at the
     * end of "hi " gives 4.
     */
    private int lastAtPosition = -1;
    /**
     * Passed to each newly built dialog, so updateRoomId only affects lists opened afterwards.
     */
    private String currentRoomId;

    /**
     * 생성자
     * @param inputArea 텍스트 입력 영역
     * @param roomId 현재 채팅방 ID
     */
    public AtMentionHandler(EmojiComposerArea inputArea, String roomId) {
        this(new ComposerMentionInput(inputArea), roomId);
    }

    /**
     * @param inputArea 텍스트 입력 영역
     * @param roomId 현재 채팅방 ID
     */
    public AtMentionHandler(TextArea inputArea, String roomId) {
        this(new TextAreaMentionInput(inputArea), roomId);
    }

    private AtMentionHandler(MentionInput inputArea, String roomId) {
        this.inputArea = inputArea;
        this.currentRoomId = roomId;
    }

    /**
     * Nothing reacts to input until this runs; calling it twice registers every listener twice.
     */
    public void initialize() {
        setupInputAreaEvents();
    }

    private void setupInputAreaEvents() {
        // 문자 입력 이벤트
        inputArea.addKeyTypedHandler(this::handleKeyTyped);

        // 텍스트 변경 이벤트 (대체 방법)
        inputArea.textProperty().addListener(this::handleTextChange);

        // 특수 키 처리 (ESC, 아래 방향키)
        inputArea.addKeyPressedHandler(this::handleKeyPressed);
    }

    /**
     * Runs for every new dialog; the close callback clears both state fields so the next @ can
     * open a fresh popup.
     */
    private void setupFriendsDialogEvents() {
        // 친구 선택 이벤트
        friendsDialog.setOnFriendSelected(this::handleFriendSelected);

        // 창 닫힘 이벤트
        friendsDialog.setOnClose(event -> {
            showingFriendsList = false;
            lastAtPosition = -1;
        });
    }

    /**
     * 문자 입력 처리 (@ 감지)
     */
    private void handleKeyTyped(KeyEvent event) {
        if (event.getCharacter().equals("@") && !showingFriendsList) {
            // @ 입력 시 친구 리스트 표시
            int cursorPosition = inputArea.getCaretPosition();
            // Takes the caret as the index where the @ lands, so +1 is the index after it.
            if (isValidAtPosition(cursorPosition + 1)) {
                lastAtPosition = cursorPosition + 1; // @ 다음 위치
                showFriendsList();
            }
        }

            // @ 입력으로 열린 친구 목록은 ESC 한 번으로 닫는다.
            if (event.getCharacter().equals(String.valueOf((char) 27)) && showingFriendsList) {
                // A KEY_TYPED event carrying the ESC control character also closes an open list;
                // this path leaves lastAtPosition unchanged.
                if (friendsDialog != null) {
                    friendsDialog.close();
                }
                showingFriendsList = false;
            }
    }

    /**
     * 텍스트 변경 감지 (@ 입력 감지)
     */
    private void handleTextChange(ObservableValue<? extends String> observable,
                                 String oldValue, String newValue) {
        if (showingFriendsList) {
            return; // 이미 친구 리스트가 표시 중인 경우 스킵
        }

        if (newValue != null && oldValue != null) {
            // 글자 1글자가 추가된 경우만 처리
            if (newValue.length() == oldValue.length() + 1) {
                // Finds the first index where the strings differ; only one-character growth
                // reaches here, so pastes and deletions never open the list.
                for (int i = 0; i < newValue.length(); i++) {
                    // Reaching the old length means the character was appended: old "hi " and new
                    // "hi @" stop at i=3, check the space at index 2, and set lastAtPosition to 4.
                    if (i >= oldValue.length()) {
                        // 새로 입력된 문자가 @인지 확인
                        if (newValue.charAt(i) == '@' && isValidAtPosition(i + 1)) {
                            lastAtPosition = i + 1;
                            showFriendsList();
                        }
                        break;
                    }
                    // An earlier mismatch marks a mid-text insertion: old "ab" and new "a@b"
                    // differ at i=1, but the 'a' before the @ fails the word-start check, so
                    // nothing opens.
                    if (newValue.charAt(i) != oldValue.charAt(i)) {
                        // 중간에 @가 입력된 경우
                        if (newValue.charAt(i) == '@' && isValidAtPosition(i + 1)) {
                            lastAtPosition = i + 1;
                            showFriendsList();
                        }
                        break;
                    }
                }
            }
        } else if (newValue != null && newValue.equals("@")) {
            // 빈 텍스트에 @만 입력된 경우
            lastAtPosition = 1;
            // Reached only when oldValue or newValue is null; a newValue of exactly "@" then opens
            // the list with lastAtPosition 1.
            showFriendsList();
        }
    }

    /**
     * 특수 키 처리
     */
    private void handleKeyPressed(KeyEvent event) {
        // ESC always ends handling here, but is consumed only when an open dialog was closed, so
        // otherwise it still reaches other handlers.
        if (event.getCode() == KeyCode.ESCAPE) {
            if (showingFriendsList) {
                // ESC 키로 친구 리스트 닫기
                if (friendsDialog != null) {
                    friendsDialog.close();
                    showingFriendsList = false;
                    event.consume(); // 이벤트 소비하여 다른 처리 방지
                }
            }
            return;
        }

        // DOWN hands focus from the input to the list only while the list is showing.
        if (event.getCode() == KeyCode.DOWN && showingFriendsList) {
            if (friendsDialog != null) {
                friendsDialog.focusList();
                event.consume();
            }
        }
    }

    /**
     * 친구 선택 시 처리
     */
    private void handleFriendSelected(String friendName) {
        // Insertion reads lastAtPosition before insertFriendName resets it to -1.
        insertFriendName(friendName);
        showingFriendsList = false;
    }

    /**
     * @ 위치가 유효한지 확인 (단어 시작 위치인지)
     */
    private boolean isValidAtPosition(int position) {
        String text = inputArea.getText();

        // position is the index just after the @, so position - 2 is the character before the @.
        if (position <= 1) {
            // An @ at index 0 has no preceding character and always counts as a word start.
            return true; // 텍스트 시작 부분
        }

        // Accepts whitespace and ASCII or full-width punctuation before the @: "hi,@" with
        // position 4 checks ',' and passes, while "a@" fails on 'a'.
        if (position > 1 && position - 2 < text.length()) {
            // 이전 문자가 공백, 구두점, 개행 등인지 확인
            char prevChar = text.charAt(position - 2);
            return prevChar == ' ' || prevChar == '\n' || prevChar == '\t' ||
                   prevChar == ',' || prevChar == '.' || prevChar == '!' || prevChar == '?' ||
                   prevChar == '；' || prevChar == '，' || prevChar == '。';
        }

        // A position past the end of the text is accepted.
        return true;
    }

    /**
     * 친구 리스트 표시
     */
    public void showFriendsList() {
        // Returns early when open, so a second detection of the same @ never builds another
        // dialog.
        if (showingFriendsList) {
            return;
        }

        friendsDialog = new FriendsListDialog(currentRoomId);
        setupFriendsDialogEvents();
        // Set before the deferred show so listeners fired in between skip detection.
        showingFriendsList = true;

        // 현재 입력된 @ 다음 텍스트가 있으면 검색어로 설정
        String currentText = inputArea.getText();
        // Seeds the search with the text after the @ up to the first space: "hi @ann bob" with
        // lastAtPosition 4 gives "ann"; right after typing @ the rest is empty and no seed is set.
        if (lastAtPosition > 0 && lastAtPosition <= currentText.length()) {
            String afterAt = currentText.substring(lastAtPosition);
            // 공백까지만 검색어로 사용
            int spaceIndex = afterAt.indexOf(' ');
            if (spaceIndex > 0) {
                afterAt = afterAt.substring(0, spaceIndex);
            }
            if (!afterAt.isEmpty()) {
                friendsDialog.setSearchText(afterAt);
            }
        }

        // UI 스레드에서 표시
        Platform.runLater(() -> {
            // Showing and focusing are deferred through Platform.runLater onto the FX application
            // thread; the dialog used is whatever the field holds when this runs.
            friendsDialog.showAbove(inputArea.node());
            friendsDialog.focusSearch();
        });
    }

    /**
     * 선택된 친구 이름을 입력창에 삽입
     */
    public void insertFriendName(String friendName) {
        String currentText = inputArea.getText();
        int cursorPosition = inputArea.getCaretPosition();

        // Three cases: the @ is still at the recorded index, it has moved or been deleted, or no
        // mention is pending; showingFriendsList is not touched here.
        if (lastAtPosition > 0 && lastAtPosition <= currentText.length()) {
            // @ 다음 텍스트 확인 (검색어)
            if (lastAtPosition - 1 < currentText.length() && currentText.charAt(lastAtPosition - 1) == '@') {
                // @가 여전히 존재하는 경우 (정상적인 경우)
                // @ 다음부터 공백이나 구두점까지의 텍스트를 찾아서 교체
                int endPos = lastAtPosition;
                // The replaced span ends at the caret or the text end, whichever comes first, but
                // never before lastAtPosition, so text after the caret is kept.
                int replaceUpperBound = Math.max(lastAtPosition, Math.min(cursorPosition, currentText.length()));
                // The query also ends early at whitespace, a comma, or a full-width comma or full
                // stop.
                while (endPos < replaceUpperBound &&
                       currentText.charAt(endPos) != ' ' && currentText.charAt(endPos) != '\n' &&
                       currentText.charAt(endPos) != '\t' && currentText.charAt(endPos) != ',' &&
                       currentText.charAt(endPos) != '。' && currentText.charAt(endPos) != '，') {
                    endPos++;
                }

                String before = currentText.substring(0, lastAtPosition - 1);
                String after = currentText.substring(endPos);

                // Example: "hi @an there", lastAtPosition 4, caret 6 gives endPos 6, before "hi "
                // and after " there", so name "ann" yields "hi @ann  there".
                String newText = before + "@" + friendName + " " + after;
                inputArea.setText(newText);

                // 커서 위치 설정
                int newCursorPosition = before.length() + friendName.length() + 2;
                // The caret goes just past the inserted space: 3 + 3 + 2 = 8 in the example above.
                inputArea.positionCaret(newCursorPosition);
            } else {
                // @가 사라진 경우 (복잡한 편집 상황)
                // 텍스트 끝에 @와 친구 이름 추가
                String newText = currentText + "@" + friendName + " ";
                // Without an @ at the recorded index, the mention is appended at the end of the
                // text.
                inputArea.setText(newText);

                // 커서는 새로운 텍스트 끝으로 이동
                inputArea.positionCaret(currentText.length() + friendName.length() + 2);
            }
        } else {
            // 커서 위치에 삽입
            String before = currentText.substring(0, cursorPosition);
            // With no pending @, the name and its own @ go in at the caret.
            String after = currentText.substring(cursorPosition);
            String newText = before + "@" + friendName + " " + after;
            inputArea.setText(newText);

            // 커서 위치 설정
            int newCursorPosition = before.length() + friendName.length() + 2;
            inputArea.positionCaret(newCursorPosition);
        }

        // 상태 초기화
        lastAtPosition = -1;
    }

    /**
     * 채팅방 ID 업데이트
     */
    public void updateRoomId(String newRoomId) {
        this.currentRoomId = newRoomId;
    }

    /**
     * 친구 리스트 닫기
     */
    public void closeFriendsList() {
        // Acts only while the flag is set, and also clears lastAtPosition.
        if (showingFriendsList && friendsDialog != null) {
            friendsDialog.close();
            showingFriendsList = false;
            lastAtPosition = -1;
        }
    }

    /**
     * 친구 리스트 표시 상태 확인
     */
    public boolean isShowingFriendsList() {
        return showingFriendsList;
    }

    /**
     * 리소스 정리
     */
    public void reset() {
        // Asks the dialog itself whether it is showing, then clears both fields whatever the flag
        // was.
        if (friendsDialog != null && friendsDialog.isShowing()) {
            friendsDialog.close();
        }
        showingFriendsList = false;
        lastAtPosition = -1;
    }

    /**
     * Common surface of the two wrapped controls; node() is the anchor the popup is shown above.
     */
    private interface MentionInput {
        void addKeyTypedHandler(EventHandler<KeyEvent> handler);

        void addKeyPressedHandler(EventHandler<KeyEvent> handler);

        javafx.beans.value.ObservableValue<String> textProperty();

        String getText();

        int getCaretPosition();

        void setText(String text);

        void positionCaret(int position);

        javafx.scene.Node node();
    }

    /**
     * Forwards each call unchanged to the EmojiComposerArea.
     */
    private record ComposerMentionInput(EmojiComposerArea area) implements MentionInput {
        @Override
        public void addKeyTypedHandler(EventHandler<KeyEvent> handler) {
            area.addEventHandler(KeyEvent.KEY_TYPED, handler);
        }

        @Override
        public void addKeyPressedHandler(EventHandler<KeyEvent> handler) {
            area.addEventHandler(KeyEvent.KEY_PRESSED, handler);
        }

        @Override
        public javafx.beans.value.ObservableValue<String> textProperty() {
            return area.textProperty();
        }

        @Override
        public String getText() {
            return area.getText();
        }

        @Override
        public int getCaretPosition() {
            return area.getCaretPosition();
        }

        @Override
        public void setText(String text) {
            area.setText(text);
        }

        @Override
        public void positionCaret(int position) {
            area.positionCaret(position);
        }

        @Override
        public javafx.scene.Node node() {
            return area;
        }
    }

    /**
     * Same forwarding for a plain TextArea.
     */
    private record TextAreaMentionInput(TextArea area) implements MentionInput {
        @Override
        public void addKeyTypedHandler(EventHandler<KeyEvent> handler) {
            area.addEventHandler(KeyEvent.KEY_TYPED, handler);
        }

        @Override
        public void addKeyPressedHandler(EventHandler<KeyEvent> handler) {
            area.addEventHandler(KeyEvent.KEY_PRESSED, handler);
        }

        @Override
        public javafx.beans.value.ObservableValue<String> textProperty() {
            return area.textProperty();
        }

        @Override
        public String getText() {
            return area.getText();
        }

        @Override
        public int getCaretPosition() {
            return area.getCaretPosition();
        }

        @Override
        public void setText(String text) {
            area.setText(text);
        }

        @Override
        public void positionCaret(int position) {
            area.positionCaret(position);
        }

        @Override
        public javafx.scene.Node node() {
            return area;
        }
    }
}
