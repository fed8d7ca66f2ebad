/*
 * Turns each machine command into a binary request frame, sends it over one TCP socket and decodes
 * the fixed-size reply into an array of Integer, Double and String values that a typed Answer
 * wraps. Frame layout and reply widths come from Command. prepareRequestBytes builds the frame,
 * sendMessage writes it and blocks until the full reply is read, transformAnswerBytesToObjects
 * splits the reply by field width, and getResult picks the Answer class. connect must be called
 * before any request, since every exchange uses the socket field directly.
 */
package snack.machine.api;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import snack.machine.model.Answer.Answer;
import snack.machine.model.Answer.ResNumCntAnswer;
import snack.machine.model.Answer.SnackInfoAnswer;
import snack.machine.model.Answer.StatusSMAnswer;
import snack.machine.model.Message;
import snack.machine.model.code.Command;
import coffee.machine.utils.Converter;

public class SnackMachineAPI
{
	private String host;
	private int port;
	private Socket socket = null;

	public SnackMachineAPI(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	public void connect() throws IOException {
		socket = new Socket();
		// Fails with an exception if the connection is not set up within 2000 milliseconds. The
		// new Socket replaces any previous one in the field.
		socket.connect(new InetSocketAddress(host, port), 2000);
	}

	/**
	 * Returns true when there is no socket or when the socket ended up closed. An IOException from
	 * close is ignored and shows only as a false result.
	 */
	public boolean closeSocket()
	{
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ex) {}
			return socket.isClosed();
		}
		return true;
	}

	public boolean isConnected()
	{
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	/**
	 * Requests the status of the snack machine.
	 * @return Answer {@link StatusSMAnswer}
	 * @throws IOException
	 */
	public Answer getStatus() throws IOException
	{
		int reqCode = Command.GetStatusSM;
		int[] reqData = {};
		byte[] request = prepareRequestBytes(reqCode, reqData);
		return run(new Message(reqCode, Command.getAnswerDataByteSize(reqCode), request));
	}

	/**
	 * Requests the count of a snack.
	 * @param snackNumber {@code int} Snack which count is requested.
	 * @return Answer {@link ResNumCntAnswer} 
	 * @throws IOException
	 */
	public Answer getSnackCount(int snackNumber) throws IOException
	{
		int reqCode = Command.GetSnackCount;
		int[] reqData = {snackNumber};
		byte[] request = prepareRequestBytes(reqCode, reqData);
		return run(new Message(reqCode, Command.getAnswerDataByteSize(reqCode), request));
	}

	/**
	 * Sets the count of a snack.
	 * @param snackNumber {@code int} Snack Which need to set.
	 * @param snackCount {@code int} Count required snacks.
	 * @return Answer {@link ResNumCntAnswer}
	 * @throws IOException
	 */
	public Answer setSnackCount(int snackNumber, int snackCount) throws IOException
	{
		int reqCode = Command.SetSnackCount;
		int[] reqData = {snackNumber, snackCount};
		byte[] request = prepareRequestBytes(reqCode, reqData);
		return run(new Message(reqCode, Command.getAnswerDataByteSize(reqCode), request));
	}

	/**
	 * Dispenses a snack.
	 * @param snackNumber {@code int} Snack Which need to dispence.
	 * @param snackCount {@code int} Count required snacks.
	 * @return Answer {@link ResNumCntAnswer}
	 * @throws IOException
	 */
	public Answer dispenseSnack(int snackNumber, int snackCount) throws IOException
	{
		int reqCode = Command.DispenseSnack;
		int[] reqData = {snackNumber, snackCount};
		byte[] request = prepareRequestBytes(reqCode, reqData);
		return run(new Message(reqCode, Command.getAnswerDataByteSize(reqCode), request));
	}

	/**
	 * Waits for the result of a dispense, answers it and discards any remaining input.
	 * @return Answer {@link ResNumCntAnswer} 
	 * @throws IOException
	 */
	public Answer waitAndAnswerOnDispense() throws IOException
	{
		int reqCode = Command.DispenseResult;
		// The DispenseResult reply is 5 bytes (widths 1,1,1,2,0) and is read before anything is
		// sent, because in this exchange the machine speaks first.
		byte[] answer = new byte[Command.getAnswerDataByteSize(reqCode)];
		int[] reqData = {};
		byte[] request = prepareRequestBytes(reqCode, reqData);

		@SuppressWarnings("resource")
		InputStream in = socket.getInputStream();
		in.read(answer);

		// The same command code is sent back as a frame with no data, 3 bytes long, acknowledging
		// the result just received.
		socket.getOutputStream().write(request);
		socket.getOutputStream().flush();

		System.out.println("avail: "+in.available());
		// Any bytes still waiting after the acknowledgement are discarded so they are not read as
		// the reply to the next request.
		if (in.available() > 0) {
			in.skip(in.available()); 
		}
		Object[] res = transformAnswerBytesToObjects(reqCode, answer);
		return new ResNumCntAnswer(res);
	}

	public Answer getSnackInfo(int snackNumber) throws IOException
	{
		int reqCode = Command.GetSnackInfo;
		int[] reqData = {snackNumber};
		byte[] request = prepareRequestBytes(reqCode, reqData);
		return run(new Message(reqCode, Command.getAnswerDataByteSize(reqCode), request));
	}

	private Answer run(Message request) throws IOException {
		return getResult(
				sendMessage(request.getRequest(), request.getAnswerBytesSize()),
				request.getCommand());
	}

	public byte[] sendMessage(byte[] request, int AnswerBytesSize) throws IOException
	{
		byte[] answer = new byte[AnswerBytesSize];
		socket.getOutputStream().write(request);
		socket.getOutputStream().flush();
		@SuppressWarnings("resource")
		InputStream in = socket.getInputStream();
		// Reads until the buffer sized from the answer format is full. A closed stream throws
		// EOFException.
		new DataInputStream(in).readFully(answer);
		return answer;
	}

	/**
	 * Every code known to Command has a case here. An unknown code fails earlier, in
	 * transformAnswerBytesToObjects, with an IllegalArgumentException before this switch is
	 * reached.
	 */
	private Answer getResult(byte[] answer, int command) throws UnsupportedEncodingException {
		Object[] res = transformAnswerBytesToObjects(command, answer);

		switch (command) {
		case Command.GetStatusSM:
			return new StatusSMAnswer(res);

		case Command.GetSnackCount:
			return new ResNumCntAnswer(res);

		case Command.SetSnackCount:
			return new ResNumCntAnswer(res);

		case Command.DispenseSnack:
			return new ResNumCntAnswer(res);

		case Command.DispenseResult:
			return new ResNumCntAnswer(res);
			
		case Command.GetSnackInfo:
			return new SnackInfoAnswer(res);
		}
		return null;
	}

	private byte[] prepareRequestBytes(int command, int[] requestInts) {
		final int[] requestDataFormat = Command.getRequestDataFormat(command);
		final int requestSize = Command.getRequestSize(command);

		// The frame is a code byte, a data-length byte, the data bytes and one trailing zero. For
		// GetSnackCount, with widths {2}, that is 2 data bytes, a requestSize of 4 and a 5-byte
		// array.
		byte[] result = new byte[requestSize + 1];

		// A mismatch between the number of values given and the number of format entries is only
		// printed, and building the frame continues.
		if (requestInts.length != requestDataFormat.length) {
			System.out.println(">>> requestDataInts.length: "+requestInts.length);
			System.out.println(">>> requestDataFormat.length: "+requestDataFormat.length);
		}

		result[0] = (byte) command;
		result[1] = (byte) Command.getRequestDataByteSize(command);
		result[requestSize] = 0;

		// Commands without data, such as GetStatusSM, stop here with the 3-byte frame {code, 0,
		// 0}.
		if (requestSize == 2) return result;

		// i walks the frame bytes from index 2 while k walks the values. A width-2 value fills two
		// bytes from Converter.toUInt8 and advances i once more, so SetSnackCount's two values
		// land at indexes 2–3 and 4–5.
		for (int i = 2, k=0; i < requestSize; i++, k++ )
		{
			if (requestDataFormat[k] == 1) {
				result[i] = (byte) requestInts[k];
			} 
			else if (requestDataFormat[k] == 2) {
				result[i] = Converter.toUInt8(requestInts[k])[0];
				result[i+1] = Converter.toUInt8(requestInts[k])[1];
				i++;
			}
		}
		return result;
	}

	private Object[] transformAnswerBytesToObjects(int command, byte[] ansBytes) throws UnsupportedEncodingException
	{
		final int[] answerFormat = Command.getAnswerFormat(command);
		final int answerSize = Command.getAnswerSize(command);
		Object[] result = new Object[answerSize];

		// There is one slot per format entry, and answerByteIterator advances by each field's
		// width. Widths other than 1, 2, 8 and 50, such as the 0 that ends DispenseResult's
		// format, leave the slot null and consume no bytes.
		for (int answerVarIterator = 0, answerByteIterator = 0; answerVarIterator < answerSize; answerVarIterator++)
		{
			// Width 1 is an unsigned byte, masked so that 0xFF becomes 255 rather than -1.
			if (answerFormat[answerVarIterator] == 1) {
				/*B*/
				result[answerVarIterator] = new Integer(ansBytes[answerByteIterator] & 0xFF);
				answerByteIterator++;
			} 
			else if (answerFormat[answerVarIterator] == 2) {
				/*H*/
				result[answerVarIterator] = Converter.toUInt16(ansBytes[answerByteIterator], ansBytes[answerByteIterator+1]);
				answerByteIterator+=2;
			} 
			else if (answerFormat[answerVarIterator] == 8) {
				/*d*/
				byte[] b = new byte[8];

				 // reverse byte order of the double
				 for (int y=b.length-1, i=0; y>=0; y--, i++)
				 {
				     // The first received byte goes to b[7], so a reply sent least significant
				     // byte first becomes the big-endian order that ByteBuffer reads by default.
				     b[y] = ansBytes[i+answerByteIterator];
				 }
				result[answerVarIterator] = ByteBuffer.wrap(b).getDouble();
				answerByteIterator+=8;
			} 
			else if (answerFormat[answerVarIterator] == 50) {
				/*s*/
				result[answerVarIterator] = new String(Arrays.copyOfRange(ansBytes, answerByteIterator, answerByteIterator+50), "cp1251");
				answerByteIterator+=50;
			}
		}
		return result;
	}

}
