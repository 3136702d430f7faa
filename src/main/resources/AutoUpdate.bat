@echo off
rem Started by the app just before it exits: AutoUpdate.bat <installDir> <updateFile> <installerName>.
rem The update file was downloaded to update\ beside this script; a .zip holds the installer.
setlocal
set "INSTALL_DIR=%~1"
set "UPDATE_FILE=%~2"
set "INSTALLER=%~3"
set "UPDATE_DIR=%~dp0update"

timeout /t 3 /nobreak >nul
cd /d "%UPDATE_DIR%" || exit /b 1
echo [AutoUpdate] %DATE% %TIME% file=%UPDATE_FILE% installer=%INSTALLER% installDir=%INSTALL_DIR%>>"%~dp0update-launcher.log"

if /i "%UPDATE_FILE:~-4%"==".zip" (
    powershell -NoProfile -ExecutionPolicy Bypass -Command "Expand-Archive -LiteralPath '%UPDATE_DIR%\%UPDATE_FILE%' -DestinationPath '%UPDATE_DIR%' -Force" || exit /b 1
)
if not exist "%UPDATE_DIR%\%INSTALLER%" exit /b 1
if /i "%INSTALLER:~-4%"==".jar" goto jar

if "%INSTALL_DIR%"=="" (
    start "" "%UPDATE_DIR%\%INSTALLER%" /SILENT
) else (
    start "" "%UPDATE_DIR%\%INSTALLER%" /SILENT /DIR="%INSTALL_DIR%"
)
goto end

:jar
for /f "delims=" %%J in ('dir /b /s "%INSTALL_DIR%\Believe*.jar" 2^>nul') do (
    if /i not "%%~nxJ"=="%INSTALLER%" (
        copy /y "%UPDATE_DIR%\%INSTALLER%" "%%J" >nul
        del /q "%UPDATE_DIR%\%INSTALLER%"
        goto relaunch
    )
)
exit /b 1

:relaunch
if exist "%INSTALL_DIR%\Believe.exe" start "" "%INSTALL_DIR%\Believe.exe"

:end
endlocal
