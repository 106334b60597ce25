/*
 * Opens a MINA TCP connection to a camera, with MessageHandleCenter handling its traffic.
 * createConnector() must run before openSession(). openSession() resolves the target into
 * camera.temp_ip and camera.temp_port, taking them directly when host_type is 0 and otherwise
 * looking them up over HTTP, then closes any previous session and connects asynchronously. The
 * session field is set only when the connect future completes, and closeConnector() closes that
 * session and disposes the connector.
 */
package net.calromex.ipcamera.core;

import com.calromex.ipcamera.IPCamera;
import com.calromex.ipcamera.MessageHandleCenter;

import java.net.InetSocketAddress;

import net.calromex.ipcamera.utils.LibcMisc;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class ConnectorManager 
{
	private NioSocketConnector connector;
	private IoSession session;
	private InetSocketAddress address;
	private String host;
	private int port;
	public MessageHandleCenter dataHandler;
	private IPCamera camera;
	public ConnectorManager(IPCamera camera,String host,int port)
	{
		this.camera = camera;
		this.host = host;
		this.port = port;
	}
	public void createConnector()
	{
		connector = new NioSocketConnector();
        dataHandler= new MessageHandleCenter(camera);
        connector.setHandler(dataHandler);
	}
	public void openSession()
	{
		if(camera.host_type == 0){
			camera.temp_ip = host;
			camera.temp_port = port;
		}else{
			// A failed lookup returns before connecting and leaves any previous session open.
			boolean result = get_ip_port();
			if(!result){
				return;
			}
		}
		this.address = new InetSocketAddress(camera.temp_ip, camera.temp_port);
		System.out.println("address =="+address);
		closeSession();
        final ConnectFuture connectFuture =connector.connect(address);
        System.out.println("host ==" + host+"  connectFuture ==" +connectFuture);
        connectFuture.addListener(new IoFutureListener() 
        {
        	public void operationComplete(IoFuture future) 
        	{
        		System.out.println("operationComplete =="+ address);
        		session = connectFuture.getSession();
        	}
        });
	}
	private boolean get_ip_port(){
		if(camera.host_type == 1){
			String hv2 = host.replace("http://", "");
			
			String e_domain[] = hv2.split("\\.");
			System.out.println(e_domain.length);
			String e_user = e_domain[0];
			String e_host = e_domain[1];
			String url;
			if(e_host.endsWith("ipcam")){
				url = "http://user."+e_host+".hk:"+this.port+"/api/getdevinfo.asp?id="+e_user;
				
			}else if(e_host.equals("easyn")){
				url = "http://user."+e_host+".hk:"+this.port+"/api/getdevinfo.asp?id="+e_user;
			}else{
				return false;
			}
			System.out.println("url =="+url);
			StringBuffer host_e = new StringBuffer();
			StringBuffer port_e = new StringBuffer();
			Boolean host_flag = false;
			Boolean port_flag = false;
			try {
				String strResult = LibcMisc.getHtml(url);
					if(strResult==null){return false;}
					// fields are separated by 0x05; host follows the 3rd separator, port the 5th
					int j=0;
					char c[] = strResult.toCharArray();
					for(int i=0;i<c.length;i++)
					{
						if(c[i]==0x05)
						{
							j++;
							if(j==3)
								host_flag=true;
							if(j==5)
								port_flag=true;
						}
						int next = i + 1;
						if (next< c.length) {
							if ((host_flag & c[i + 1] == 0x05)) {
								host_flag = false;
							}
							if (host_flag) {
								host_e.append(c[i + 1]);
							}
							if ((port_flag & c[i + 1] == 0x05)) {
								port_flag = false;
							}
							if (port_flag) {
								port_e.append(c[i + 1]);
							}
						}
					}
				// An empty or non-numeric port throws NumberFormatException, caught below as a
				// failed lookup, and temp_ip is set only after the port parses.
				camera.temp_port = Integer.valueOf(port_e.toString());
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			camera.temp_ip = host_e.toString();
			System.out.println("camera.temp_ip =="+camera.temp_ip);
			System.out.println("camera.temp_port =="+camera.temp_port);
		}else if(camera.host_type == 2){
			String hv1;
			if(!host.contains("http://")){
				hv1 = "http://"+host;
			}else{
				hv1 = host;
			}
			// the page redirects with <script>location='tcp://ip:port';</script>
			System.out.println("hvl =="+hv1);
				try {
					String backContent = LibcMisc.getHtml(hv1);
					if(backContent==null){return false;}
					String htmlContent = backContent.split("location=\\'")[ 1];
					htmlContent = htmlContent.split("\\'")[0];
					htmlContent = htmlContent.substring(6);
					camera.temp_ip = htmlContent.split("\\:")[0];
					camera.temp_port = Integer.valueOf(htmlContent.split("\\:")[1]);
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
		}
		// Any other host_type reaches here without touching temp_ip or temp_port, so openSession
		// uses their previous values.
		return true;
	}
	public void closeSession()
	{
		if(session!=null)
		{
			// close(true) closes immediately, and nulling the field makes repeated calls no-ops.
			session.close(true);
			session=null;
		}
	}
	public void closeConnector()
	{
		closeSession();
		if(connector!=null&&connector.isDisposed()==false)
		{
		// dispose(false) does not wait for termination; because the field is nulled,
		// createConnector() must run again before the next openSession().
		connector.dispose(false);
		connector=null;
		}
	}
}
