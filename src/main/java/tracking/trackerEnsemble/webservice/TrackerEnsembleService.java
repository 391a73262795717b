package tracking.trackerEnsemble.webservice;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import tracking.trackerEnsemble.exception.ConfigNotFoundException;
import tracking.trackerEnsemble.exception.TrackerNotFoundException;
import tracking.trackerEnsemble.exception.TrackerNotRegisteredException;
import tracking.trackerEnsemble.exception.VideoNameNotMatchException;
import tracking.trackerEnsemble.impl.AbstractTrackerEnsembler;
import tracking.trackerEnsemble.impl.BoundingBox;
import tracking.trackerEnsemble.impl.FactorialHMMEnsembler;

/**
 * Web service for TrackerEnsemble.
 */
@WebService(serviceName = "trackerEnsemble")
@SOAPBinding(style = SOAPBinding.Style.RPC)
public class TrackerEnsembleService {
    private final HashMap<String,Integer> trackerMapping = new HashMap<>();         //tracker name to Id.
    private final Lock updateLock = new ReentrantLock();
    private final Lock finishLock = new ReentrantLock();
    private final Lock registerLock = new ReentrantLock();
    private final ArrayList<Integer> counter = new ArrayList<>();                   //record tracker update number, for process barrier
    private final ArrayList<Boolean> registered = new ArrayList<>();                //record if tracker registered
    private final ArrayList<Integer> unregistered = new ArrayList<>();              //record unregister number, for finish barrier
    private AbstractTrackerEnsembler ensembler;
    private final int trackerNum;
    /**
     * Number of frames already ensembled for the current video; it keeps ensemble() to one call
     * per frame.
     */
    private int currentFrame;
    private int totalVideoNum;
    private String videoName;

    public TrackerEnsembleService() throws ConfigNotFoundException {
        //load from properties file.
        Properties prop = new Properties();
        InputStream input = null;
        try {
            String path = this.getClass().getClassLoader().getResource("/").getPath();
            System.out.print(path);
            input = this.getClass().getClassLoader().getResourceAsStream("service.properties");
            if (input == null) {
                throw new ConfigNotFoundException("Cannot find service.properties");
            }
            prop.load(input);
            System.out.println(prop.getProperty("trackers"));
            String[] trackers = prop.get("trackers").toString().split(",");
            trackerNum = trackers.length;
            for (int i = 0; i < trackerNum; i++) {
                // A tracker's id is its position in the comma-separated "trackers" list, and it
                // indexes counter, registered and unregistered.
                trackerMapping.put(trackers[i], i);
            }
        } catch (IOException ex) {
            // A failed read of service.properties is reported as a missing config.
            throw new ConfigNotFoundException("Cannot find service.properties");
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }

        }
        for(int i = 0; i < trackerNum; i++){
            counter.add(0);
            registered.add(false);
            unregistered.add(0);
        }
        totalVideoNum = 0;
        videoName = "";
    }

    /**
     * Register tracker
     * @param trackerName   Name of tracker
     * @param videoName     Video name, should be match other trackers
     * @return              Tracker id.
     * @throws TrackerNotFoundException     No such tracker
     * @throws InterruptedException
     * @throws VideoNameNotMatchException   Video name not matched.
     * @throws IOException
     * @throws ConfigNotFoundException
     */
    @WebMethod(operationName = "registerTracker")
    public Integer registerTracker(@WebParam(name = "trackerName") String trackerName,
                                   @WebParam(name = "videoName") String videoName)
            throws TrackerNotFoundException, InterruptedException, VideoNameNotMatchException, IOException, ConfigNotFoundException {
        //if doesn't exist
        if(!trackerMapping.containsKey(trackerName)){
            throw new TrackerNotFoundException();
        }
        try {
            registerLock.lock();
            //if a video is already set and does not match the given one
            if(!"".equals(this.videoName) && !this.videoName.equals(videoName)){
                throw new VideoNameNotMatchException();
            }
            // Only the first registration for a video creates the ensembler, sized for all
            // configured trackers.
            if ("".equals(this.videoName)) {
                ensembler = new FactorialHMMEnsembler(trackerNum, videoName);
                this.videoName = videoName;
            }
            System.out.println(trackerName + " " + this.videoName);
            int trackerId = trackerMapping.get(trackerName);
            registered.set(trackerId, true);
        } finally {
            registerLock.unlock();
        }
        // Polls every 50 ms until every configured tracker has registered, so no tracker proceeds
        // alone.
        while(!checkAllRegistered()){
            Thread.sleep(50);
        }
        return trackerMapping.get(trackerName);
    }

    /**
     * Update the bounding box of the tracker.
     *
     * @param trackerId ID of calling tracker
     * @param centerX   x coord of center
     * @param centerY   y coord of center
     * @param width     width of the bounding box
     * @param height    height of the bounding box
     * @return          Region description
     * @throws InterruptedException
     * @throws TrackerNotRegisteredException    Tracker not registered.
     */
    @WebMethod(operationName =  "update")
    public String update(@WebParam(name = "trackerId") int trackerId,
                       @WebParam(name = "centerX") double centerX,
                       @WebParam(name = "centerY") double centerY,
                       @WebParam(name = "width") double  width,
                       @WebParam(name = "height") double  height)
            throws InterruptedException, TrackerNotRegisteredException {
        //check tracker id valid and registered
        if(trackerId < 0 || trackerId >= trackerNum || !registered.get(trackerId)){
            throw new TrackerNotRegisteredException();
        }
        Boolean ready = false;
        synchronized (ensembler) {
            ensembler.setResult(trackerId, new BoundingBox(centerX, centerY, width, height));
        }
        synchronized (counter){
            counter.set(trackerId, counter.get(trackerId) + 1);
        }
        // Polls every 50 ms until all trackers have submitted this frame and it has been
        // ensembled.
        while(!ready){
            updateLock.lock();
            try {
                ready = checkReady(trackerId);
            } finally {
                updateLock.unlock();
            }
            Thread.sleep(50);
        }
        return ensembler.getResult(trackerId).toString();
    }

    /**
     * Call when tracker is finished
     * @param trackerId ID of finished tracker
     * @return          Always true
     * @throws InterruptedException
     */
    @WebMethod(operationName = "finishTracking")
    public Boolean finishTracking(@WebParam(name = "trackerId") int trackerId) throws InterruptedException {
        synchronized (registered){
            unregistered.set(trackerId, unregistered.get(trackerId)+1);
        }
        Boolean allFinished = false;
        // Blocks, polling every 50 ms, until all trackers have finished the same number of videos.
        while(!allFinished){
            try {
                finishLock.lock();
                allFinished = checkFinished(trackerId);
                Thread.sleep(50);
            } finally {
                finishLock.unlock();
            }
        }
        return true;
    }

    /**
     * Check if processing ensemble is ready.
     * @param id    Tracker id
     * @return      True if ready.
     */
    private synchronized Boolean checkReady(int id){
        synchronized (counter){
            for(int i = 0; i < counter.size(); i++){
                // A tracker is ready only once every tracker has submitted at least as many frames
                // as it has. If any tracker lags behind, the caller keeps polling.
                if(counter.get(i) < counter.get(id)){
                    return false;
                }
            }
            // Only the first caller to pass the barrier for a frame runs ensemble(). For example,
            // with counts [3,3,3] and currentFrame 2, that caller ensembles and sets currentFrame
            // to 3; later callers see 3 < 3 as false and just return true.
            if(currentFrame < counter.get(id)) {
                System.out.println(id);
                System.out.println(currentFrame);
                ensembler.ensemble();
                currentFrame++;
            }
            return true;
        }
    }

    /**
     * Check if all registered.
     * @return  True if ready
     */
    private boolean checkAllRegistered(){
        for(int i = 0; i < registered.size(); i++){
            if(!registered.get(i)){
                return false;
            }
        }
        return true;
    }

    /**
     * Check if all trackers have finished the current tracking.
     * @param id    Tracker id
     * @return      True if all trackers have finished
     */
    private synchronized boolean checkFinished(int id){
        for(int i = 0; i < registered.size(); i++){
            // This is the finish barrier: wait until every tracker has called finishTracking as
            // many times as this one.
            if(unregistered.get(i) < unregistered.get(id)){
                return false;
            }
        }
        // Resets this tracker's update count, so the next video's frames count from zero and match
        // currentFrame after its reset.
        counter.set(id, 0);
        // Only the first tracker through the barrier for a video sees a finish count above
        // totalVideoNum. For example, after the first video the counts are all 1 and totalVideoNum
        // is 0, so that tracker ends tracking and sets totalVideoNum to 1; the others then see 1 >
        // 1 as false.
        if(unregistered.get(id) > totalVideoNum){
            ensembler.endTracking();
            videoName = "";
            currentFrame = 0;
            totalVideoNum++;
        }
        return true;
    }
}
