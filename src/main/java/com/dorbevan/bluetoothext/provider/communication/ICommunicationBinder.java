/*
 * Declares a cross-process interface and the Binder plumbing that carries its calls between a
 * client and a service. A client gets an ICommunicationBinder from Stub.asInterface. In the
 * service's own process that is the service object itself; elsewhere it is a Proxy that writes
 * each call's arguments into a Parcel and sends them under a fixed transaction code. On the
 * service side, Stub.onTransact checks the interface token, reads the arguments in the order the
 * Proxy wrote them, calls the concrete method and writes a no-exception header and then the
 * result. The descriptor, the codes and the argument order must match exactly on both sides.
 */
package com.dorbevan.bluetoothext.provider.communication;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Every method declares RemoteException because, through a Proxy, any call can fail in the Binder
 * transport rather than in the service's own logic.
 */
public interface ICommunicationBinder extends IInterface{

	public boolean syncContacts() throws RemoteException;
	
	public boolean sendSMS(List<String> numbers , String content) throws RemoteException;
	
	/**
	 * The returned long is the handle a caller later passes to unregisterSMSCallBack. A Proxy
	 * returns whatever value the service wrote, so the service alone decides how ids are assigned.
	 */
	public long registerSMSCallBack(ISMSListener listener) throws RemoteException;
	
	public void unregisterSMSCallBack(long id) throws RemoteException;
	
	public long registerPhoneCallBack(IPhoneCallListener listener) throws RemoteException;
	
	public void unregisterPhoneCallBack(long id) throws RemoteException;
	
	/**
	 * Takes an int id and returns an int code. The Proxy and Stub pass both through unchanged, so
	 * the meaning of the codes is set by the implementing service.
	 */
	public int getCallState(int id) throws RemoteException;
	
	public boolean dial(String number) throws RemoteException;
	
	public boolean reDial() throws RemoteException;
	
	public boolean acceptCall() throws RemoteException;
	
	public boolean holdAndAcceptCall() throws RemoteException;
	
	public boolean releaseAndAcceptCall() throws RemoteException;
	
	public boolean rejectCall() throws RemoteException;
	
	public boolean terminateCall(int id) throws RemoteException;
	
	public boolean holdCall() throws RemoteException;
	
	public boolean enterPrivateMode(int id) throws RemoteException;
	
	public boolean explicitCallTransfer() throws RemoteException;

	public boolean sendDTMF(int number) throws RemoteException;

	/**
	 * Unlike the listener registrations, this hands over a raw IBinder. The Stub passes it to the
	 * implementation without converting it to any typed interface.
	 */
	public void setBinder(IBinder binder) throws RemoteException;
	
	public boolean  checkIsCallActive() throws RemoteException;
	
	
	/**
	 * A service subclasses Stub and implements the interface methods. Stub supplies the Binder
	 * identity, the local lookup and the dispatch from transaction codes to those methods.
	 */
	public static abstract class Stub extends Binder implements ICommunicationBinder{
		
		/**
		 * The token every Proxy call writes first and every Stub case checks with
		 * enforceInterface. It is also the key for attachInterface and queryLocalInterface. If it
		 * differs on one side, enforceInterface throws a SecurityException and no method runs.
		 */
		private static final String DESCRIPTOR = "com.dorbevan.bluetoothext.provider.communication.ICommunicationBinder";
		
		/**
		 * Codes are consecutive offsets from FIRST_CALL_TRANSACTION: syncContacts is +0 and
		 * checkIsCallActive is +19. Inserting a method in the middle renumbers every later code,
		 * so the client and service must be built from the same list.
		 */
		static final int TRANSACTION_syncContacts = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_sendSMS = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_registerSMSCallBack = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_unregisterSMSCallBack = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_registerPhoneCallBack = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_unregisterPhoneCallBack = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_getCallState = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_dial = IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_reDial = IBinder.FIRST_CALL_TRANSACTION + 8;
		static final int TRANSACTION_acceptCall = IBinder.FIRST_CALL_TRANSACTION + 9;
		static final int TRANSACTION_holdAndAcceptCall = IBinder.FIRST_CALL_TRANSACTION + 10;
		static final int TRANSACTION_releaseAndAcceptCall = IBinder.FIRST_CALL_TRANSACTION + 11;
		static final int TRANSACTION_rejectCall = IBinder.FIRST_CALL_TRANSACTION + 12;
		static final int TRANSACTION_terminateCall = IBinder.FIRST_CALL_TRANSACTION + 13;
		static final int TRANSACTION_holdCall = IBinder.FIRST_CALL_TRANSACTION + 14;
		static final int TRANSACTION_enterPrivateMode = IBinder.FIRST_CALL_TRANSACTION + 15;
		static final int TRANSACTION_explicitCallTransfer = IBinder.FIRST_CALL_TRANSACTION + 16;
		static final int TRANSACTION_sendDTMF = IBinder.FIRST_CALL_TRANSACTION + 17;
		static final int TRANSACTION_setBinder = IBinder.FIRST_CALL_TRANSACTION + 18;
		static final int TRANSACTION_checkIsCallActive = IBinder.FIRST_CALL_TRANSACTION + 19;
		
		public Stub(){
			// Registers this object under DESCRIPTOR. Because of that, queryLocalInterface in the
			// same process returns it and asInterface can skip the Proxy.
			attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * A null binder gives null. A binder owned by this process gives the Stub itself, so calls
		 * become direct Java calls with no parcels. Any other binder is wrapped in a new Proxy on
		 * every call.
		 */
		public static ICommunicationBinder asInterface(IBinder binder){
			
			if(binder == null)
				return null;
			
			IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
			
			if(iface != null && iface instanceof ICommunicationBinder)
				return (ICommunicationBinder) iface;
			else
				return new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			// A Stub is itself the Binder, so it returns this. The Proxy instead returns the
			// remote binder it wraps.
			return this;
		}

		/**
		 * Returns true for every code handled here. Unknown codes go to Binder's default handling,
		 * whose return value is passed back as is.
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			
			boolean result = true;
			switch (code) {
			// Answers the framework's request for the interface name by writing the descriptor.
			// This case reads no interface token and calls no method.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				break;
			
			case TRANSACTION_syncContacts:
			{
				// enforceInterface reads the token from the front of the parcel. This check must
				// come first so the reads that follow start at the first argument.
				data.enforceInterface(DESCRIPTOR);
				boolean res = syncContacts();
				// The no-exception header must precede the result. Proxy.readException consumes it
				// before reading the payload, so writing the result first would misalign the
				// reply.
				reply.writeNoException();
				// Booleans travel as ints, for example true becomes 1 and false becomes 0.
				reply.writeInt(res?1:0);
			}
				break;

			case TRANSACTION_sendSMS:
			{
				data.enforceInterface(DESCRIPTOR);
				// Java evaluates arguments left to right, so the list is read before the string.
				// That matches the Proxy, which writes the numbers list first and then the
				// content.
				boolean res = sendSMS(data.createStringArrayList(), data.readString());
				reply.writeNoException();
				reply.writeInt(res?1:0);
			}
				break;
				
			case TRANSACTION_registerSMSCallBack:
			{
				data.enforceInterface(DESCRIPTOR);
				// The listener arrives as a binder and is turned back into an ISMSListener before
				// registration. The id the implementation returns is written back for the caller
				// to keep.
				long id = registerSMSCallBack(ISMSListener.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				reply.writeLong(id);
			}
				break;
			case TRANSACTION_unregisterSMSCallBack:
			{
				data.enforceInterface(DESCRIPTOR);
				// A void call: the reply carries only the exception header, which the Proxy
				// checks.
				unregisterSMSCallBack(data.readLong());
				reply.writeNoException();
			}
				break;
			case TRANSACTION_registerPhoneCallBack:
			{
				data.enforceInterface(DESCRIPTOR);
				long id = registerPhoneCallBack(IPhoneCallListener.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				reply.writeLong(id);
			}
				break;
			case TRANSACTION_unregisterPhoneCallBack:
			{
				data.enforceInterface(DESCRIPTOR);
				unregisterPhoneCallBack(data.readLong());
				reply.writeNoException();
			}
				break;

			case TRANSACTION_getCallState:
			{
				data.enforceInterface(DESCRIPTOR);
				// The id and the returned state are plain ints, copied through unchanged in both
				// directions.
				int res = getCallState(data.readInt());
				reply.writeNoException();
				reply.writeInt(res);
			}
				break;
				
			case TRANSACTION_dial:
			{
				data.enforceInterface(DESCRIPTOR);
				boolean res = dial(data.readString());
				reply.writeNoException();
				reply.writeInt(res?1:0);
			}
				break;
				
			case TRANSACTION_reDial:
			{
				data.enforceInterface(DESCRIPTOR);
				boolean res = reDial();
				reply.writeNoException();
				reply.writeInt(res?1:0);
			}
				break;	
			
			case TRANSACTION_acceptCall:
			{
				data.enforceInterface(DESCRIPTOR);
				boolean res = acceptCall();
				reply.writeNoException();
				reply.writeInt(res?1:0);
			}
				break;
			
			case TRANSACTION_holdAndAcceptCall:
			{
				data.enforceInterface(DESCRIPTOR);
				boolean res = holdAndAcceptCall();
				reply.writeNoException();
				reply.writeInt(res?1:0);
			}
				break;
				
			case TRANSACTION_releaseAndAcceptCall:
			{
				data.enforceInterface(DESCRIPTOR);
				boolean res = releaseAndAcceptCall();
				reply.writeNoException();
				reply.writeInt(res?1:0);
			}
				break;
				
			case TRANSACTION_rejectCall:
			{
				data.enforceInterface(DESCRIPTOR);
				boolean res = rejectCall();
				reply.writeNoException();
				reply.writeInt(res?1:0);
			}
				break;

			case TRANSACTION_terminateCall:
			{
				data.enforceInterface(DESCRIPTOR);
				boolean res = terminateCall(data.readInt());
				reply.writeNoException();
				reply.writeInt(res?1:0);
			}
				break;
				
			case TRANSACTION_holdCall:
			{
				data.enforceInterface(DESCRIPTOR);
				boolean res = holdCall();
				reply.writeNoException();
				reply.writeInt(res?1:0);
			}
				break;
				
			case TRANSACTION_enterPrivateMode:
			{
				data.enforceInterface(DESCRIPTOR);
				boolean res = enterPrivateMode(data.readInt());
				reply.writeNoException();
				reply.writeInt(res?1:0);
			}
				break;
				
			case TRANSACTION_explicitCallTransfer:
			{
				data.enforceInterface(DESCRIPTOR);
				boolean res = explicitCallTransfer();
				reply.writeNoException();
				reply.writeInt(res?1:0);
			}
				break;
				
			case TRANSACTION_sendDTMF:
			{
				data.enforceInterface(DESCRIPTOR);
				boolean res = sendDTMF(data.readInt());
				reply.writeNoException();
				reply.writeInt(res?1:0);
			}
				break;
			case TRANSACTION_setBinder:
			{
				data.enforceInterface(DESCRIPTOR);
				// The binder read here is passed straight to the implementation.
				setBinder(data.readStrongBinder());
				reply.writeNoException();
			}
				break;
			case TRANSACTION_checkIsCallActive:
			{
				data.enforceInterface(DESCRIPTOR);
				boolean res = checkIsCallActive();
				reply.writeNoException();
				reply.writeInt(res?1:0);
			}
				break;
			default:
				// Codes not listed above, including future ones from a newer client, fall through
				// to Binder's default handling.
				result = super.onTransact(code, data, reply, flags);
				break;
			}
			return result;
		}
		
		private static class Proxy implements ICommunicationBinder{
			
			/**
			 * The service's binder, fixed at construction and used as the target of every
			 * transaction.
			 */
			private IBinder remote;
			Proxy(IBinder remote){
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				// Returns the wrapped binder. Passing this proxy into another call therefore sends
				// the service's binder, not a new one.
				return remote;
			}

			@Override
			public boolean syncContacts() throws RemoteException {
				boolean result = false;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try{
					data.writeInterfaceToken(DESCRIPTOR);
					// Flags 0 makes this a two-way call: the calling thread blocks until the
					// service has filled the reply.
					remote.transact(TRANSACTION_syncContacts, data, reply, 0);
					// Rethrows an exception the service side recorded in the reply, so a failure
					// surfaces before any result is read.
					reply.readException();
					// Any nonzero int counts as true. The Stub only ever writes 1 or 0.
					result = reply.readInt() != 0;
					return result;
				}finally{
					// Runs whether the call returned or threw, returning both parcels to the pool.
					// Neither parcel may be used after this.
					reply.recycle();
					data.recycle();
				}
				
			}

			@Override
			public boolean sendSMS(List<String> numbers, String content)
					throws RemoteException {
				boolean result = false;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try{
					data.writeInterfaceToken(DESCRIPTOR);
					// The list is written before the content, the same order in which Stub reads
					// them. A null list is written as a length of -1 and read back as null.
					data.writeStringList(numbers);
					data.writeString(content);
					remote.transact(TRANSACTION_sendSMS, data, reply, 0);
					reply.readException();
					result = reply.readInt() != 0;
					return result;
				}finally{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public long registerSMSCallBack(ISMSListener listener)
					throws RemoteException {
				long result = 0l;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try{
					data.writeInterfaceToken(DESCRIPTOR);
					// A null listener is sent as a null binder instead of being dereferenced.
					data.writeStrongBinder(listener != null? listener.asBinder() : null);
					remote.transact(TRANSACTION_registerSMSCallBack, data, reply, 0);
					reply.readException();
					// The long the service wrote with writeLong, which is the id a caller later
					// passes to unregisterSMSCallBack.
					result = reply.readLong();
					return result;
				}finally{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void unregisterSMSCallBack(long id) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeLong(id);
					remote.transact(TRANSACTION_unregisterSMSCallBack, data, reply, 0);
					// No payload follows; this only checks whether the service reported an
					// exception.
					reply.readException();
				}finally{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public long registerPhoneCallBack(IPhoneCallListener listener)
					throws RemoteException {
				long result = 0l;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try{
					data.writeInterfaceToken(DESCRIPTOR);
					// Same null handling as for SMS listeners: the listener's binder, not the
					// object, crosses the process boundary.
					data.writeStrongBinder(listener != null? listener.asBinder() : null);
					remote.transact(TRANSACTION_registerPhoneCallBack, data, reply, 0);
					reply.readException();
					result = reply.readLong();
					return result;
				}finally{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void unregisterPhoneCallBack(long id) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try{
					data.writeInterfaceToken(DESCRIPTOR);
					// The id should be one returned earlier by registerPhoneCallBack. This method
					// itself sends any long it is given.
					data.writeLong(id);
					remote.transact(TRANSACTION_unregisterPhoneCallBack, data, reply, 0);
					reply.readException();
				}finally{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public int getCallState(int id) throws RemoteException {
				int result = 0;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(id);
					remote.transact(TRANSACTION_getCallState, data, reply, 0);
					reply.readException();
					// The state code is returned exactly as the service wrote it.
					result = reply.readInt();
					return result;
				}finally{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean dial(String number) throws RemoteException {
				boolean result = false;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try{
					data.writeInterfaceToken(DESCRIPTOR);
					// The number is sent as a plain string; the Proxy does no formatting or
					// validation.
					data.writeString(number);
					remote.transact(TRANSACTION_dial, data, reply, 0);
					reply.readException();
					result = reply.readInt() != 0;
					return result;
				}finally{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean reDial() throws RemoteException {
				boolean result = false;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try{
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_reDial, data, reply, 0);
					reply.readException();
					result = reply.readInt() != 0;
					return result;
				}finally{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean acceptCall() throws RemoteException {
				boolean result = false;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try{
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_acceptCall, data, reply, 0);
					reply.readException();
					result = reply.readInt() != 0;
					return result;
				}finally{
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public boolean holdAndAcceptCall() throws RemoteException {
				boolean result = false;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try{
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_holdAndAcceptCall, data, reply, 0);
					reply.readException();
					result = reply.readInt() != 0;
					return result;
				}finally{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean releaseAndAcceptCall() throws RemoteException {
				boolean result = false;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try{
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_releaseAndAcceptCall, data, reply, 0);
					reply.readException();
					result = reply.readInt() != 0;
					return result;
				}finally{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean rejectCall() throws RemoteException {
				boolean result = false;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try{
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_rejectCall, data, reply, 0);
					reply.readException();
					result = reply.readInt() != 0;
					return result;
				}finally{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean terminateCall(int id) throws RemoteException {
				boolean result = false;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try{
					data.writeInterfaceToken(DESCRIPTOR);
					// The call id is written as an int, matching the readInt in the Stub's
					// terminateCall case.
					data.writeInt(id);
					remote.transact(TRANSACTION_terminateCall, data, reply, 0);
					reply.readException();
					result = reply.readInt() != 0;
					return result;
				}finally{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean holdCall() throws RemoteException {
				boolean result = false;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try{
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_holdCall, data, reply, 0);
					reply.readException();
					result = reply.readInt() != 0;
					return result;
				}finally{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean enterPrivateMode(int id) throws RemoteException {
				boolean result = false;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try{
					data.writeInterfaceToken(DESCRIPTOR);
					// Written as an int, the same way terminateCall sends its id.
					data.writeInt(id);
					remote.transact(TRANSACTION_enterPrivateMode, data, reply, 0);
					reply.readException();
					result = reply.readInt() != 0;
					return result;
				}finally{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean explicitCallTransfer() throws RemoteException {
				boolean result = false;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try{
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_explicitCallTransfer, data, reply, 0);
					reply.readException();
					result = reply.readInt() != 0;
					return result;
				}finally{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean sendDTMF(int number) throws RemoteException {
				boolean result = false;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try{
					data.writeInterfaceToken(DESCRIPTOR);
					// The value is sent as an int. How it maps to a tone is decided by the
					// implementation.
					data.writeInt(number);
					remote.transact(TRANSACTION_sendDTMF, data, reply, 0);
					reply.readException();
					result = reply.readInt() != 0;
					return result;
				}finally{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void setBinder(IBinder binder) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try{
					data.writeInterfaceToken(DESCRIPTOR);
					// The caller's binder is written as is. The Stub reads it with
					// readStrongBinder.
					data.writeStrongBinder( binder);
					remote.transact(TRANSACTION_setBinder, data, reply, 0);
					reply.readException();
				}finally{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean checkIsCallActive() throws RemoteException {
				boolean result = false;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try{
					data.writeInterfaceToken(DESCRIPTOR);
					// Takes no arguments; only the interface token precedes the transaction.
					remote.transact(TRANSACTION_checkIsCallActive, data, reply, 0);
					reply.readException();
					// As with the other boolean calls, any nonzero int is treated as true.
					result = reply.readInt() != 0;
					return result;
				}finally{
					reply.recycle();
					data.recycle();
				}
			}
			
			
		}
		
	}

}
