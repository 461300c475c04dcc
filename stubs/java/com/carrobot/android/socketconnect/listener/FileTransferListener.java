package com.carrobot.android.socketconnect.listener;

/**
 * Stand-in for the HUD socket library's file transfer listener (see SocketClient.sendFiles).
 * A file that fails reports onFileTransferFail (detail "disconnect" when the link was lost) and
 * then onFileListTransferFail; a failure not tied to one file reports onFileListTransferError.
 */
public interface FileTransferListener {
	void onFileTransferSucess(String filePath);

	void onFileListTransferSucess();

	void onFileTransferFail(String localPath, String detail);

	void onFileListTransferFail();

	void onFileListTransferError(String message);

	void onFileTransferProgress(String filePath);
}
