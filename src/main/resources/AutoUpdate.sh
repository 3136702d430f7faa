#!/bin/bash
# Started by the app just before it exits: AutoUpdate.sh <installDir> <updateFile> <installerName>.
# The update file was downloaded to update/ beside this script; a .zip holds the installer.
INSTALL_DIR="$1"
UPDATE_FILE="$2"
INSTALLER="$3"
UPDATE_DIR="$(cd "$(dirname "$0")" && pwd)/update"

sleep 3
cd "$UPDATE_DIR" || exit 1
echo "[AutoUpdate] $(date '+%F %T') file=$UPDATE_FILE installer=$INSTALLER installDir=$INSTALL_DIR"

case "$UPDATE_FILE" in
  *.zip) unzip -o -q "$UPDATE_FILE" -d "$UPDATE_DIR" || { echo "[AutoUpdate] unzip failed"; exit 1; } ;;
esac
if [ ! -f "$UPDATE_DIR/$INSTALLER" ]; then
  echo "[AutoUpdate] installer not found: $UPDATE_DIR/$INSTALLER"
  exit 1
fi

case "$INSTALLER" in
  *.dmg|*.pkg)
    open "$UPDATE_DIR/$INSTALLER"
    ;;
  *.deb)
    if command -v pkexec >/dev/null 2>&1; then
      pkexec dpkg -i "$UPDATE_DIR/$INSTALLER"
    else
      xdg-open "$UPDATE_DIR/$INSTALLER"
    fi
    ;;
  *.jar)
    TARGET="$(find "$INSTALL_DIR" -maxdepth 3 -name 'Believe*.jar' ! -name "$INSTALLER" 2>/dev/null | head -n 1)"
    if [ -z "$TARGET" ]; then
      echo "[AutoUpdate] installed jar not found under $INSTALL_DIR"
      exit 1
    fi
    cp -f "$UPDATE_DIR/$INSTALLER" "$TARGET" && rm -f "$UPDATE_DIR/$INSTALLER"
    case "$INSTALL_DIR" in
      *.app|*.app/*) open -n "${INSTALL_DIR%%.app*}.app" ;;
      *) [ -x "$INSTALL_DIR/bin/Believe" ] && nohup "$INSTALL_DIR/bin/Believe" >/dev/null 2>&1 & ;;
    esac
    ;;
  *)
    echo "[AutoUpdate] unknown installer type: $INSTALLER"
    exit 1
    ;;
esac
echo "[AutoUpdate] done"
