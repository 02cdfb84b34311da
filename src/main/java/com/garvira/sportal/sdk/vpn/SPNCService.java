/*
 * Keeps a VPN tunnel up as a VpnService: a worker thread gets an interface config through a
 * handshake on a local proxy port, builds the tun interface from it, then moves IP packets both
 * ways in frames with an 8-byte header. Progress is kept as two bits in mState. A failure clears
 * one bit, and the loop redoes only that step, waiting 3 seconds after a failed step. It can give
 * up after a retry limit taken from the start request. Runs begin in onStartCommand through
 * startNC and end through stopNC; state goes out as local broadcasts, in the static tunnelStatus
 * and in optional toasts.
 */
package com.garvira.sportal.sdk.vpn;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.text.TextUtils;
import android.widget.Toast;

import com.garvira.comm.SPLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.app.SPOEM;
import com.garvira.comm.utils.SPIPUtil;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPNetUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.sportal.entry.SPNCIFConfigInfo;
import com.garvira.sportal.entry.SPNetItemInfo;
import com.garvira.sportal.entry.SPServiceInfo;
import com.garvira.sportal.entry.SPTunStatus;
import com.garvira.sportal.gateway.GatewayBroker;
import com.garvira.sportal.gateway.GatewayBrokerSAC;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.SPVPNClient;
import com.garvira.sportal.sdk.SPVPNTool;
import com.garvira.sportal.sdk.app.SPNCConfigActivity;
import com.garvira.sportal.service.PortalSession;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * The service is its own worker: startNC hands this Runnable to a new Thread, and run() holds the
 * connect and pump loop.
 */
public class SPNCService extends VpnService implements Runnable {
    public final static String START_SERVICE	= "startnc";
    public final static String NC_DATA			= "ncdata";
	/**
	 * Shared snapshot for other code: publishState writes status, ifConfig and openTun fill
	 * addresses, routes and MTU, the pump adds byte counts, and closeTun and stopNC clear it.
	 */
	public static SPTunStatus tunnelStatus = new SPTunStatus();		//NC状态信息
	/**
	 * Passed to the native layer in openTun, which sets it to true under one OEM check; nothing in
	 * this class sets it back to false.
	 */
	public static boolean DNS_GATEWAY = false;

    private  static SPLog mLog = SPLog.getLogp("[NC]");
    /**
     * Last state passed to publishState; it is static so getTunState can be read without the
     * service instance.
     */
    private  static AtomicInteger mTunState = new AtomicInteger(0);
    /**
     * Last error code, sent with every state broadcast; it is cleared at the start of run, after a
     * successful connect and after a tun is built.
     */
    private  static AtomicInteger mErrorCode = new AtomicInteger(0);

    /**
     * Loop guard for run and for the write loop in readLocalTun; setRunning(false) from outside
     * ends the worker after its current pass.
     */
    private  static AtomicBoolean mRunning = new AtomicBoolean(false);

	/**
	 * The single worker thread: stopNC takes it out with getAndSet and interrupts it, and startNC
	 * creates the next one.
	 */
	private  static AtomicReference<Thread> mThread = new AtomicReference<>(null);
	/**
	 * Text of the last toast requested, so the same message is not shown twice in a row.
	 */
	private  static AtomicReference<String> mToastText = new AtomicReference<>("");
    /**
     * Bits of mState: SSL means the proxy link is up, TUN means the interface is built, and RUN is
     * both bits together.
     */
    private final static int STATE_SSL = 0x01;
    private final static int STATE_TUN = 0x02;
    private final static int STATE_RUN = 0x03;
    
    public static void setRunning(boolean flag) {
    	mRunning.set(flag);
	}
    
    public static int getTunState() {
    	return mTunState.get();
    }
    
    public static int getErrorCode() {
    	return mErrorCode.get();
    }

    /**
     * Bit mask of STATE_SSL and STATE_TUN; the connect steps set bits, the pump clears one on an
     * error, and stopNC resets it to 0.
     */
    private int mState = 0;
    
    //用户数据
    private String  mUsername;
    private byte[]  mTicket;
    private String  mVpnHost;
    private String  mVpnIP;
    private int     mVpnPort;
    private List<SPServiceInfo> mSvcList = new ArrayList<>();
    private boolean mLoginRenew  = false; //登录超时时是否自动续期会话
    private boolean mToastMsg	 = true;  //是否显示连接状态消息
    /**
     * Give-up limit for failed connect passes, set in parseUserData; a value of 2 or less means
     * the loop retries without limit.
     */
    private int mMaxErrorTimes = 0;
    private boolean mInetBlocking = false;
    private List<String> mAllowedPkgNames = new ArrayList<String>();	// 仅允许访问VPN的应用
    private List<String> mBypassPkgNames = new ArrayList<String>();	// NC访问VPN的禁止应用
    private List<String> mBypassIPs      = new ArrayList<String>(); //绕过VPN的IP列表
    /**
     * Link to the local proxy: blocking during the handshake, then switched to non-blocking in
     * ifConfig for the pump.
     */
    private SocketChannel   mSSLConn;
    /**
     * Receive buffer for frames from the link; mSSLLen counts the bytes in it that have not yet
     * been forwarded to the tun.
     */
    private byte[] mSSLData;
    private int    mSSLLen;
    
    
    //网卡状态
    private SPNCIFConfigInfo mIFConfig;
    private int     mMTU = SPNCIFConfigInfo.MTU;
    private boolean mTunFixMSS = true;	//修正数据包MSS
    private ParcelFileDescriptor mTunFD;
    private FileInputStream  mTunIns;
    private FileOutputStream mTunOuts;
    /**
     * Outgoing frame buffer: packets are read from the tun at offset 8, which leaves room for the
     * 8-byte frame header.
     */
    private byte[] mTunData;
    
    /**
     * Created once per service instance and given to every Builder as the configure intent.
     */
    private PendingIntent mPendingIntent;
    
    @Override
	public void onCreate() {
    	mLog.d("SPNCService.onCreate");
		super.onCreate();
	}
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mLog.d("SPNCService.onStartCommand flags=%d, startId=%d", flags, startId);

		// A request that arrives while a run is active is ignored; otherwise only a START_SERVICE
		// action that carries NC_DATA starts a run.
		if (null != intent) {
			if (!mRunning.get()) {
				final SPNCDataInfo ncdata = (SPNCDataInfo) intent.getSerializableExtra(NC_DATA);
				
				if (START_SERVICE.equals(intent.getAction()) && null != ncdata) {
					// startNC is synchronized and first tears down any earlier run, so it is run
					// on its own thread instead of the main thread that delivers onStartCommand.
					new Thread() {
						@Override
						public void run() {
							startNC(ncdata);
						}
					}.start();
				}
			}
		}
	
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
    public void onTaskRemoved(Intent rootIntent)
    {
    	mLog.d("SPNCService.onTaskRemoved() has been invoked !!!!!", new Exception());
    	// This handler and onRevoke both tear the tunnel down through stopNC, which also asks the
    	// service to stop.
    	stopNC();
    	super.onTaskRemoved(rootIntent);
    }
	
	@Override
	public void onRevoke() {
		mLog.d("SPNCService.onRevoke() has been invoked !!!!!", new Exception());
		// The system calls this when the VPN permission is taken away, for example when another
		// VPN starts.
		stopNC();
		super.onRevoke();
	}

	private void startKeepAlive() {
    }
    
    private void stopKeepAlive() {
    }

    /**
     * A call with the current state returns at once, so the loop can publish CONNECTING on every
     * retry pass while only the first such call broadcasts. The broadcast carries the state and
     * the current error code. Only for CONNECTED does it add the tun address from mIFConfig, which
     * ifConfig has set before that state can be reached.
     */
    private synchronized void publishState(int state) {
    	if (mTunState.get()==state)return;
		mTunState.set(state);
		mLog.d("SPNCService.publishState %d (0:STOPED, 1:CONNECTING, 2:CONNECTED, 3:ERROR)", mTunState.get());
		
		tunnelStatus.status = state;
		
		Bundle extras = new Bundle();
		extras.putInt(SPVPNClient.EXTRA_KEY_NC_TUNNEL_STATE, mTunState.get());
		extras.putInt(SPVPNClient.EXTRA_KEY_NC_TUNNEL_ERRCODE, mErrorCode.get());
		if (getTunState() == SPVPNClient.NC_TUNNEL_STATE_CONNECTED)//当状态为CONNECTED时返回UTUN IP
		extras.putString(SPVPNClient.EXTRA_KEY_NC_TUNNEL_IP, mIFConfig.ipAddress());
		SPIntentUtil.sendLocalBroadcast(this, SPVPNClient.ACTION_NC_TUNNEL_STATE, extras);
	}

    private void parseUserData(SPNCDataInfo ncdata) {
    	mLoginRenew		= ncdata.autoLogin;
		mToastMsg		= ncdata.toastMsg;
        mTicket         = ncdata.ticket;
        mUsername       = ncdata.username;
        mVpnHost        = ncdata.vpn_host;
        mVpnIP          = SPIPUtil.nameToIP(ncdata.vpn_host);
    	mVpnPort        = ncdata.vpn_port;
        
		mSvcList.clear();
		mSvcList.addAll(ncdata.svcList);
		
		mAllowedPkgNames.clear();
		mAllowedPkgNames.addAll(ncdata.allowedPkgNames);

		mBypassPkgNames.clear();
		mBypassPkgNames.addAll(ncdata.bypassPkgNames);

		mBypassIPs.clear();
		mBypassIPs.addAll(ncdata.bypassIPs);

		// The limit counts loop passes. For errorTimes 3 it is 3*2+1 = 7; an errorTimes of 0 gives
		// 1, which disables the limit check in run.
		mMaxErrorTimes = ncdata.errorTimes*2+1;
    }
    
    /**
     * stopNC ends any earlier run first: it closes the link and the tun, interrupts and clears the
     * old worker and broadcasts STOPED. Only after that is mRunning set and a new worker started,
     * so mThread is normally empty when it is checked.
     */
    private synchronized void startNC(SPNCDataInfo ncdata) {
        mLog.v("SPNCService.startNC");
        stopNC();
        mRunning.set(true);
        parseUserData(ncdata);

        if (null == mThread.get()) {
            mThread.set(new Thread(this));
            mThread.get().start();
        }
    }
    
    /**
     * Can be reached from the main thread or the worker, and more than once. Link and tun are
     * closed only while mRunning is set, getAndSet lets only one caller interrupt the thread, and
     * publishState drops a repeated STOPED. When it runs on the worker, from handshakeNG or the
     * end of run, it interrupts its own thread, and the loop ends because mRunning is now false.
     */
    private void stopNC() {
    	stopKeepAlive();
    	
        if (mRunning.get()) {
            mRunning.set(false);
            mState = 0;
            
            closeRemote();
            closeTun();
        }
        
        if (null != mThread.get()) mThread.getAndSet(null).interrupt();
        
        // The service is asked to stop on every call, even when no run was active.
        stopSelf(); //service stop
        publishState(SPVPNClient.NC_TUNNEL_STATE_STOPED);
        
        tunnelStatus.clear();
    }
    /**
     * Nothing is shown when toasts are off, when the text is empty, or when it equals the last
     * text requested. run resets mToastText, so the first message of each run is shown. The toast
     * is made on the main thread because Toast needs a Looper thread and this method is called
     * from the worker.
     */
    private void toastMsg(final String _text) {
		if (!mToastMsg)return;
		if (TextUtils.isEmpty(_text))return;
		if (_text.equals(mToastText.get())) return;
		mToastText.set(_text);
    	
    	SPIntentUtil.runOnMainThread(new Runnable() {
			@Override
            public void run() {
				showToast(_text);
			}
		}, 0L);
    }
    

    @Override
    public void run() {
        long lastTime = 0L;
        int errorTimes = 0;
        
        mState = 0;
        mErrorCode.set(0);
        // 64 KiB for frames from the link. The tun buffer holds 16 KiB, so an outgoing packet is
        // at most 16376 bytes after its 8-byte header.
        mSSLData  = new byte[0x00010000];
        mTunData  = new byte[0x00004000];
		mToastText.set("");

        boolean isEnglish = SPApplication.isLocale_En();

        // Resets the shared status at the start of a run; this does nothing when STOPED was
        // already the last published state.
        publishState(SPVPNClient.NC_TUNNEL_STATE_STOPED);

        while (mRunning.get()) {
            if ((mState&STATE_RUN) == STATE_RUN) {
            	// Both sides are read on every pass. Sleeps 1 ms only when both were idle. A -1
            	// skips the sleep, so the cleared bit is handled on the next pass.
            	int remote = readRemoteGateway();
            	if (0 == readLocalTun() && 0 == remote) {
                    SPSystemUtil.sleepEx(1L, 0);
                }
            } else if (mRunning.get()) {
                // This broadcasts only on the first pass after RUN or STOPED, because publishState
                // ignores an unchanged state.
                publishState(SPVPNClient.NC_TUNNEL_STATE_CONNECTING);

                // 两次连接尝试之间至少间隔3秒
                if (System.currentTimeMillis()-lastTime < 3000L) {
                    SPSystemUtil.sleepEx(3000L);
                }

                if (mRunning.get()) {
                	mLog.v("SecVpnService.state = 0x%04X", mState);

                    int startState = STATE_SSL;
                    if ((mState&STATE_SSL) == 0) {
						if (!isEnglish) {
							toastMsg("正在连接VPN服务器");
						} else {
							toastMsg("connecting vpn server...");
						}
                        handshakeNG();
                        startState = STATE_SSL;
                    } else if ((mState&STATE_TUN) == 0) {
                        openTun();
                        startState = STATE_TUN;
                    }

                    // A handshake alone can bring back RUN when the tun is still open with the
                    // same address, because ifConfig then keeps the TUN bit.
                    if ((mState&STATE_RUN) == STATE_RUN) {
                        mErrorCode.set(0);
                        publishState(SPVPNClient.NC_TUNNEL_STATE_CONNECTED);
                        startKeepAlive();
						if (!isEnglish) {
							toastMsg("连接VPN服务器成功");
						} else {
							toastMsg("vpn connect success");
						}
                    }
                    // Example: a failed handshake leaves SSL clear, so lastTime is now and the
                    // next pass sleeps 3 seconds. After a successful one lastTime is 0, and the
                    // tun is opened on the next pass without a wait.
                    lastTime = ((mState&startState) == 0) ? System.currentTimeMillis() : 0L;
                    // Every pass that ends short of RUN counts, so one full reconnect (a handshake
                    // pass, then a tun pass) adds 1 before the count is reset to 0.
                    errorTimes = ((mState&STATE_RUN) == STATE_RUN) ? 0 : errorTimes+1;
                    
                    mLog.d("errorTimes=%d, mMaxErrorTimes=%d", errorTimes, mMaxErrorTimes);
                    SPVPNTool.setLogFlush();
                    
                    // With mMaxErrorTimes 7, the run stops on the eighth counted pass.
                    if (mMaxErrorTimes> 2 && errorTimes > mMaxErrorTimes) {
						if (!isEnglish) {
							toastMsg("连接VPN失败：错误超过重试次数");
						} else {
							toastMsg("vpn connect failed: more than max retry");
						}
                        publishState(SPVPNClient.NC_TUNNEL_STATE_ERROR);
                        // Clearing mRunning ends the loop; the code after the loop then closes the
                        // link and the tun and calls stopNC.
                        mRunning.set(false);
                        SPSystemUtil.sleepEx(500L);
                    }
                }
            }
        }
        
        // Runs however the loop ended. The stopNC call publishes STOPED, so an ERROR broadcast
        // from the retry limit is followed by STOPED.
        closeRemote();
        closeTun();
        stopNC();
		if (!isEnglish) {
			toastMsg("VPN连接退出");
		} else {
			toastMsg("vpn connect exit");
		}
    }
    
    /**
     * One connect attempt. With no network it returns at once and SSL stays clear. Only an errcode
     * of 0 keeps the link: ifConfig sets the SSL bit, and the early return skips the final
     * closeRemote, so mSSLConn becomes the tunnel link. Every other path closes the link, and the
     * loop tries again.
     */
    private void handshakeNG() {
    	mLog.d("SecVpnService.handshakeNG");
    	
    	if (!SPNetUtil.isNetworkAvailable(this)) {
        	mLog.d("SecVpnService.handshakeNG failed: network is invalidate");
        	return;
    	}
        
        try {
            JSONObject json = new JSONObject();	
            SPJSONUtil.put(json, "vpn_host", mVpnHost);
            SPJSONUtil.putStr(json, "vpn_port", mVpnPort);
            // The current tun address is sent when there is one, otherwise an empty string.
            SPJSONUtil.put(json, "utun_ip", null!=mIFConfig?mIFConfig.ipAddress():"");
            SPJSONUtil.put(json, "system_dns", SPStringUtil.join(";", SPIPUtil.getSystemDnsList()));

            // 从本地代理获取端口号
            int relay_port = SPLibBridge.getProxyPort();
            
            // 直接连接127.0.0.1上的代理端口, 建立SSL连接
            // A link left from an earlier pass is closed first.
            closeRemote();
            mSSLConn = SocketChannel.open(new InetSocketAddress("127.0.0.1", relay_port));
            // Blocking mode is used for the request and the reply; ifConfig later switches the
            // same channel to non-blocking.
            mSSLConn.configureBlocking(true);
            
            // 通过代理连接sportal, 发送PTUN请求
            ByteBuffer buf = ByteBuffer.allocate(0x00004000);
            // Request layout: the 4 bytes PTUN, a 4-byte big-endian length, then the JSON bytes. A
            // 200-byte JSON makes a 208-byte request. JSON longer than 16376 bytes overflows the
            // buffer, and the catch below calls stopNC.
            buf.put("PTUN".getBytes());
            byte[] bytes = json.toString().getBytes();
            buf.putInt(bytes.length);
            buf.put(bytes);
            
            mSSLConn.socket().getOutputStream().write(buf.array(), 0, buf.position());
            mSSLConn.socket().getOutputStream().flush();
            
            // 等待接收响应
            int mlen = 0;
            buf.clear();
            // The reply length must come in a single read of exactly 4 bytes. It is read
            // big-endian and must fit the 16 KiB buffer.
            int len = mSSLConn.socket().getInputStream().read(buf.array(), 0, 4);
            if (4 != len) { throw new Exception("handshakeNG() SSL-End read rsp-len error"); }
            mlen = buf.getInt();
            if (mlen < 0 || mlen > buf.capacity()) { throw new Exception("handshakeNG() SSL-End read rsp-len error"); }

            buf.clear();
            // Reads until mlen bytes have arrived; a read of 0 bytes or end of stream aborts the
            // handshake.
            for (int i = 0; i < mlen; i += len) {
                len = mSSLConn.socket().getInputStream().read(buf.array(), i, mlen-i);
                if (len <= 0) { throw new Exception("handshakeNG() SSL-End read response error"); }
            }
            
            GatewayRsp rsp = GatewayBrokerSAC.parseNCBrokerRsp(buf.array(), 0, mlen);
            // For errcode 0 the reply data is the interface config.
            if (0 == rsp.errcode) {
                ifConfig((SPNCIFConfigInfo) rsp.getData());
                return;
            } else if (1028 == (rsp.errcode&0xFFFF)) {
				if (mLoginRenew) {
					GatewayRsp srsp = SPVPNClient.sessionRenew();
					// The renewal result becomes the error code sent with later broadcasts.
					mErrorCode.set(srsp.errcode);
					
					if (0 != srsp.errcode) {
						mLog.i("renew failed [0x%08X]%s", srsp.errcode, srsp.errmsg);
						// Any other error ends the run with an ERROR broadcast. For these three
						// codes the link is closed below, and the loop retries after its 3-second
						// wait.
						if (srsp.errcode != GatewayBroker.SP_ERR_NETWORK
								&& srsp.errcode != 0x0200041F
								&& srsp.errcode != 0x02000402) {
							publishState(SPVPNClient.NC_TUNNEL_STATE_ERROR);
							stopNC();
						}
					} else {
						// A successful renewal still ends with the link closed below; the
						// handshake is repeated on a later pass.
						if (null != srsp.json) {
							String ticket = srsp.json.optString("ticket", "");
							mLog.i("renew succeeded ticket=%s", ticket.substring(0, Math.min(ticket.length(), 8)));
							
							// The ticket is replaced only when the returned string has 64
							// characters. Otherwise the old ticket stays. The session takes it
							// too, so later requests and the next handshake send it.
							if (ticket.length() == 64) {
								mTicket = SPStringUtil.ticketToBytes(ticket);
								PortalSession session = PortalSession.instance(this);
								session.me().ticket = mTicket;
								session.me().ticketstr = ticket;
								session.resetSessionData();
							}
						}
					}
				} else {
					// Without automatic renewal this result ends the run.
					mErrorCode.set(rsp.errcode);
					if (!SPApplication.isLocale_En()) {
						toastMsg("连接VPN失败：用户已下线");
					} else {
						toastMsg("connect vpn failed: user is logout");
					}
					stopNC();
				}
            }
        } catch (Exception ex) {
            // Any I/O or parse error ends the whole run, not just this attempt.
            mLog.i(ex);
            stopNC();
        }
        closeRemote();
    }
    
    /**
     * mSSLLen is reset, so no bytes from an earlier link are parsed. The channel becomes
     * non-blocking, so readRemoteGateway returns 0 instead of waiting. TUN is cleared when there
     * was no earlier config or the address changed, which makes the loop rebuild the interface;
     * with the same address the open tun is kept.
     */
    private void ifConfig(SPNCIFConfigInfo ifconfig) throws Exception {
        mState      |= STATE_SSL;
        mSSLLen     = 0;
        mSSLConn.configureBlocking(false);
        
        if (null == mIFConfig || !mIFConfig.ipAddress().equals(ifconfig.ipAddress())) {
            mState &= (~STATE_TUN);
        }
        mIFConfig   = ifconfig;
        tunnelStatus.ipv4 = SPStringUtil.opt(mIFConfig.ipv4);
        tunnelStatus.ipv6 = SPStringUtil.opt(mIFConfig.ipv6);
        mLog.v("SecVpnService.ifConfig ip=%s", mIFConfig.ipAddress());
    }
    
    /**
     * On success this sets the TUN bit, hands the config to the native layer and fills
     * tunnelStatus. A null from establish, which happens when the app is not prepared for VPN or
     * permission was revoked, leaves TUN clear with code 0x0F020003, so the loop retries. An
     * exception sets the same code and closes the tun.
     */
    private void openTun() {
    	mLog.d("SecVpnService.openTun");
    	
        try {
        	List<SPNetItemInfo> connList = SPNetItemInfo.loadNetConnList(this, false);
            List<String> dnsList = new ArrayList<String>();
            List<String> routeList = new ArrayList<String>();
            List<String> routeTable = new ArrayList<String>();
            
            // This is also reached after the address changed, so a tun from an earlier pass is
            // closed first.
            closeTun(); // 先关闭已经打开的网卡
			if (SPOEM.isOEM_MPolicyZJ()) {
				mTunFixMSS = false;
			} else {
				mTunFixMSS = true;
			}
            mLog.d("ipAddress: "+mIFConfig.ipAddress() );
            mLog.d("MTU: "+mMTU);
            Builder builder = new Builder();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // When only one family has an address, the other family is allowed to bypass the
                // tunnel instead of being blocked, which VpnService does by default for a family
                // with no address.
                if (TextUtils.isEmpty(mIFConfig.ipv6) && !TextUtils.isEmpty(mIFConfig.ipv4)) {
                	setAllowFamily(builder, OsConstants.AF_INET6);
                } else if (TextUtils.isEmpty(mIFConfig.ipv4) && !TextUtils.isEmpty(mIFConfig.ipv6)) {
                	setAllowFamily(builder, OsConstants.AF_INET);
                }
            }
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// null makes the VPN follow the system's default network.
				builder.setUnderlyingNetworks(null);
			}
            final String release = Build.VERSION.RELEASE;
            // Applies only to KitKat releases other than 4.4.3 to 4.4.6; a raised mMTU stays
            // raised for later builds by this instance.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && !release.startsWith("4.4.3") && !release.startsWith("4.4.4")
                    && !release.startsWith("4.4.5") && !release.startsWith("4.4.6")) {
                // 1280 is the minimum MTU for IPv6
                if (mMTU < 1280) {
                    mLog.d("SecVpnService.openTun, Forcing MTU to 1280 instead of %d to workaround Android Bug #70916", mMTU);
                    mMTU = 1280;
                }
            }
            builder.setMtu(mMTU);

            if (!TextUtils.isEmpty(mIFConfig.ipv4)) {
            	// Host-only prefixes: /32 for IPv4 and /128 for IPv6. Routes and DNS of a family
            	// are added only when that family has an address.
            	builder.addAddress(mIFConfig.ipv4, 32);
				routeList.addAll(mIFConfig.routeInclude4);	
				dnsList.addAll(mIFConfig.dns4);
            }
            
            if (!TextUtils.isEmpty(mIFConfig.ipv6)) {
            	builder.addAddress(mIFConfig.ipv6, 128);
				routeList.addAll(mIFConfig.routeInclude6);	
				dnsList.addAll(mIFConfig.dns6);
            }
            
			SPIPUtil.getSystemDnsList();	
            for (String route:routeList) {
            	addRoute(builder, route);
            }
            
            for (String dns:dnsList) {
            	addDnsServer(builder, dns);
            }
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    			// A Builder cannot combine allowed and disallowed apps, so the bypass list is used
    			// only when no allowed app could be added.
    			if (!setAllowedPackageNames(builder)) { // 如果没有允许的APP, 则设置禁止APP
    				setBypassPackageNames(builder);
    			}
    			// Non-blocking reads let the run loop switch between tun and link on a single
    			// thread.
    			setNonBlocking(builder);
        	}
            builder.setSession("QianxinVPN");
            
            if (null == mPendingIntent) {
				Intent intent = new Intent(getBaseContext(), SPNCConfigActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	// 如果activity不在task栈中,必须设置
				mPendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
            }
            builder.setConfigureIntent(mPendingIntent);
            
            mTunFD = builder.establish();
            
            if (null != mTunFD) {
                mLog.i("Build VpnService succeeded");
                
                mTunIns  = new FileInputStream(mTunFD.getFileDescriptor());
                mTunOuts = new FileOutputStream(mTunFD.getFileDescriptor());
                // 0x02 is the TUN bit. SSL is always set when openTun runs, so the state is now
                // RUN.
                mState  |= 0x02;
                if (SPOEM.isOEM_jygx()) {
                	DNS_GATEWAY = true;
                }
                SPLibBridge.setNCConfig(mVpnHost, mVpnPort, mIFConfig.ipv4, mIFConfig.ipv6, DNS_GATEWAY, mSvcList, dnsList, routeTable);

                mErrorCode.set(0);
                
                tunnelStatus.clear();
                tunnelStatus.vpn_host = mVpnHost;
                tunnelStatus.vpn_port = mVpnPort;
                tunnelStatus.ipv4 = SPStringUtil.opt(mIFConfig.ipv4);
                tunnelStatus.ipv6 = SPStringUtil.opt(mIFConfig.ipv6);
                tunnelStatus.mtu = mMTU;
                tunnelStatus.ctime = System.currentTimeMillis();
                tunnelStatus.dns.addAll(dnsList);
                tunnelStatus.routes.addAll(routeList);
                tunnelStatus.routeAuto = mIFConfig.routeAuto;
            } else {
                mErrorCode.set(0x0F020003);
                toastMsg("启动NC失败");
                mLog.i("Build VpnService failed");
            }
            
            // 杀掉其他持有网络连接的进程
			if (mInetBlocking) {
				int myPid = android.os.Process.myPid();
				String myPkgName = getPackageName();
				for (SPNetItemInfo item : connList) {
					if (item.pid!=myPid && !myPkgName.equals(item.pkgname)) {
						SPSystemUtil.killProcess(this, item.pid, item.pkgname);
					}
				}
			}
        } catch (Exception ex) {
            mErrorCode.set(0x0F020003);
            toastMsg("启动NC失败");
            mLog.d(ex);
            closeTun();
        }
    }
    
    private void addRoute(Builder builder, String route) {
        mLog.v("Adding route " + route);
        
        try {
            String[] splits = route.split("/", 2);
            builder.addRoute(splits[0], Integer.parseInt(splits[1]));
        } catch (Exception ex) {
            mLog.i("Add route " + route + " failed ", ex);
        }
    }
    
    /**
     * An address the Builder rejects is logged and skipped.
     */
    private void addDnsServer(Builder builder, String address) {
        mLog.v("Adding DNS server: " + address);
        
        try {
            builder.addDnsServer(address);
        } catch (Exception ex) {
            mLog.i("Add DNS server: " + address + " failed", ex);
        }
    }
 
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setAllowFamily(Builder builder, int family) {
    	try {
    		mLog.v("setAllowFamily "+family);
    		builder.allowFamily(family);
    	} catch (Exception ex) {
    		mLog.i("setAllowFamily "+family+" failed", ex);
    	}
    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setNonBlocking(Builder builder) {
		builder.setBlocking(false);
    }
    
    /**
     * Returns true if at least one package was added. Packages the Builder rejects, such as ones
     * not installed, are skipped silently.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean setBypassPackageNames(Builder builder) {
    	boolean succ = false;
    	
		if (null != mBypassPkgNames && mBypassPkgNames.size() > 0) {
			for (String pkgName : mBypassPkgNames) {
				try {
					builder.addDisallowedApplication(pkgName);
					succ = true;
				} catch (Exception ex) {
					
				}
			}
		}
    	return succ;
    }
    
    /**
     * Same rules as setBypassPackageNames; its result decides whether the bypass list is applied.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean setAllowedPackageNames(Builder builder) {
    	boolean succ = false;
    	
		if (null != mAllowedPkgNames && mAllowedPkgNames.size() > 0) {
			for (String pkgName : mAllowedPkgNames) {
				try {
					builder.addAllowedApplication(pkgName);
					succ = true;
				} catch (Exception ex) {
					
				}
			}
		}
    	return succ;
    }
    
    /**
     * The streams wrap the descriptor closed here, and their references are cleared with it.
     * tunnelStatus is cleared even when no tun was open.
     */
    private void closeTun() {
        if (null != mTunFD) {
	        try {
	            mLog.i("closeTun");
	            
	            mTunFD.close();
	        } catch (Exception ign) {
	        }
            mTunFD  = null;
		}
        mTunIns = null;
        mTunOuts= null;
        
        tunnelStatus.clear();
    }
    
    /**
     * Close errors are ignored, and the field is cleared whenever a link was present.
     */
    private void closeRemote() {
    	mLog.i("closeRemote");
    	
        if (null != mSSLConn) {
	        try {
				mSSLConn.close();
	        } catch (Exception ign) {
	        }
	        mSSLConn = null;
        }
    }
    
    /**
     * Drains the tun: each packet becomes one frame, written fully to the link before the next
     * read. Returns the packet bytes forwarded, or -1 after clearing a bit: SSL with code
     * 0x0F020001 on a write error, TUN with code 0x0F020003 on a read error, a null stream
     * included.
     */
    private int readLocalTun() {
    	int total = 0;
        try {
        	ByteBuffer buffer;
        	
            for (;;) {
            	int count = mTunIns.read(mTunData, 8, mTunData.length-8);
                if (count < 1) {
                    // A read of less than 1 byte ends the drain and reports what was forwarded, 0
                    // if nothing was waiting.
                    if (total >= 0) return total;
                    break;
                }
                total += count;

                buffer = ByteBuffer.wrap(mTunData);
            	if (mTunFixMSS) {
            		// The MSS is adjusted in place before the header is written, unless openTun
            		// turned this off.
            		SPIPUtil.fixIPPacketMSS(mTunData, 8, count);
            	}
				buffer.position(0);
				// Header: a 4-byte big-endian length equal to the packet size plus 4, then 4 zero
				// bytes. A 60-byte packet gets length 64, and 68 bytes are sent; readRemoteGateway
				// parses the same layout.
				buffer.putInt(count+4);
				buffer.putInt(0);
				buffer.position(0).limit(count+8);

                try {
                	// The channel is non-blocking: a full send buffer takes the frame in parts,
                	// until the service stops.
                	while (mRunning.get() && buffer.hasRemaining()) mSSLConn.write(buffer);
					tunnelStatus.bytesUp.addAndGet(count + 8);
                } catch (Exception exx) {
                	mLog.v(exx);
                	
                    mLog.d("SSL write exception");
                    mState  &= (~STATE_SSL);
					mErrorCode.set(0x0F020001);
					return -1;
                }
            }
        } catch (Exception ex) {
        	mLog.v(ex);
        }

        mState &= (~STATE_TUN);
		mErrorCode.set(0x0F020003);
		return -1;
    }

    /**
     * Reads what the link has, then forwards every complete frame to the tun, and keeps a partial
     * frame buffered for the next call. Returns the bytes read in this call, 0 when none were
     * waiting, or -1 after clearing SSL (bad length, end of stream, read error) or TUN (tun write
     * error).
     */
    private int readRemoteGateway() {
    	try {
    		// Reading starts after the mSSLLen bytes already held.
    		ByteBuffer buffer = ByteBuffer.wrap(mSSLData, mSSLLen, mSSLData.length-mSSLLen);
    		int count = mSSLConn.read(buffer);
			if (count > 0) {
				mSSLLen += count;
                while (mRunning.get() && mSSLLen >= 8) {	
					buffer.position(0);
					// The length field is 4 more than the payload. A payload too large for the
					// buffer after its header means the stream is out of step, and the link is
					// dropped.
					int len = buffer.getInt()-4;
					if (len < 0 || len > mSSLData.length-8) {
						mLog.d("runReadRemote, mRLen=%d, len=%d", mSSLLen, len);
                		mLog.d("SSL read error");
                		
						mState &= (~STATE_SSL);
                		return -1;
					} else if (len > mSSLLen-8) {
                        return count;
                    }
                    
                    try {
                        mTunOuts.write(mSSLData, 8, len);
						tunnelStatus.bytesDown.addAndGet(len + 8);
					} catch (Exception exx) {
						mLog.v(exx);
						mState &= (~STATE_TUN);	
	            		mErrorCode.set(0x0F020003);
                    	return -1;
                    }
                    
                    // Example: with 100 bytes held and a length field of 64, the payload is 60 and
                    // the frame 68. compact moves the last 32 bytes to the front, mSSLLen becomes
                    // 32, and the loop checks them for another frame.
                    buffer.position(8+len);
                	buffer.limit(mSSLLen);
                	buffer.compact();
                	mSSLLen -= 8+len;
                }
				return count;
			} else if (count == 0) {
                return 0;
            } else {
            	// A negative count is end of stream: the other end closed the link.
            	mLog.d("SSL read error count=%d", count);
            	
				mState  &= (~STATE_SSL);
				mErrorCode.set(0x0F020001);
            	return -1;
			}
    	} catch(Exception ex) {
    		 mLog.v(ex);
    		 
    		 mState  &= (~STATE_SSL);
    		 mErrorCode.set(0x0F020001);
    		 return -1;
    	}
    }

	private Toast mToast;

	/**
	 * Reuses one Toast and only changes its text. It must run on the main thread, which toastMsg
	 * provides by posting there.
	 */
	public void showToast(String text) {
		if (mToast == null) {
			mToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(text);
			mToast.setDuration(Toast.LENGTH_SHORT);
		}
		mToast.show();
	}
}
