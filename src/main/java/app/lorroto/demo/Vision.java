/*
 * Checks a JPEG frame with two ONNX models. A face detector's raw outputs go to Liveness.Decoder
 * to produce a Liveness.Sample, and a device detector reports which of eight labels appear. The
 * constructor activates a ShieldLease with a key pair shared across instances, decrypts the device
 * model through it, and loads the face model only after its SHA-256 matches. inspect decodes the
 * image, runs the face model first, and runs the device model only when some label bits are
 * wanted. Every run writes into the instance's fixed images and float arrays and zeroes them
 * afterwards.
 */
package app.lorroto.demo;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import java.awt.Color;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageInputStream;

final class Vision implements AutoCloseable {
  final static String[] LABELS={"phone","microphone","camera","tablet","laptop","voice recorder","camera glasses","smartwatch"};
  static String labels(final int mask){
    final var list=new ArrayList<String>();
    // Bit i of mask selects LABELS[i]; for example, mask 5 (bits 0 and 2) gives "phone, camera".
    for(var i=0;i<LABELS.length;++i)if((mask&1<<i)!=0)list.add(LABELS[i]);
    return String.join(", ",list);
  }
  private final OrtEnvironment env=OrtEnvironment.getEnvironment();
  private final OrtSession device,face;
  /**
   * Channel-planar tensors: three 320×320 planes for the device model and three 640×640 planes for
   * the face model.
   */
  private final float[] rgb=new float[320*320*3],bgr=new float[640*640*3];
  private final BufferedImage small=new BufferedImage(320,320,BufferedImage.TYPE_INT_RGB),large=new BufferedImage(640,640,BufferedImage.TYPE_INT_RGB);
  private final ShieldLease lease;

  private static byte[] verified(final String name,final String hash)throws Exception{
    try(var in=Vision.class.getResourceAsStream('/'+name)){
      final var bytes=in.readAllBytes();
      // HexFormat.of() emits lowercase, so hash must be lowercase hex; any difference throws
      // before the model is used.
      if(!HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)).equals(hash))throw new IOException("Model modified");
      return bytes;
    }
  }

  boolean valid(final Book book){return lease.valid(book);}

  /**
   * Holder class: the RSA pair is generated when SESSION is first used, on the first Vision
   * construction, and reused by every later instance.
   */
  private final static class Install {
    private final static KeyPair SESSION=key();
    private static KeyPair key(){
      try{
        final var generator=KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
      }catch(final Exception e){throw new IllegalStateException(e);}
    }
  }

  Vision(final Book book)throws Exception{
    lease=ShieldLease.activate(book,Install.SESSION);
    env.setTelemetry(false);
    try(var options=new OrtSession.SessionOptions()){
      options.setIntraOpNumThreads(2);
      options.setInterOpNumThreads(1);
      options.addConfigEntry("session.intra_op.allow_spinning","0");
      options.addConfigEntry("session.inter_op.allow_spinning","0");
      final var blob=lease.open(Vision.class.getResourceAsStream("/Shield.gcm"));
      // The decrypted model bytes are zeroed once the session has been built from them, even if
      // building fails.
      try{device=env.createSession(blob,options);}finally{Arrays.fill(blob,(byte)0);}
      try{face=env.createSession(verified("face_detection_yunet_2023mar.onnx","8f2383e4dd3cfbb4553ea8718107fc0423210dc964f9f4280604804ed2552fa4"),options);}
      catch(final Exception e){device.close();lease.close();throw e;}
    }
  }

  // bgr: letterboxed, raw 0-255 BGR planes; otherwise stretched, normalized RGB planes
  private static void scale(final BufferedImage image,final BufferedImage target,final float[] tensor,final boolean bgr){
    final var dim=target.getWidth();
    final var plane=dim*dim;
    final var g=target.createGraphics();
    try{
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      if(bgr){
        // Letterbox example: a 1024×768 image gives scale 0.625, a draw size of 640×480 and an
        // offset of (0,80), with black bands above and below.
        final var scale=(double)dim/Math.max(image.getWidth(),image.getHeight());
        final int w=(int)(scale*image.getWidth()),h=(int)(scale*image.getHeight());
        g.setColor(Color.BLACK);
        g.fillRect(0,0,dim,dim);
        g.drawImage(image,(dim-w)/2,(dim-h)/2,w,h,null);
      }else g.drawImage(image,0,0,dim,dim,null);
    }finally{g.dispose();}
    // TYPE_INT_RGB packs each pixel as 0xRRGGBB, and channel c of pixel i goes to
    // tensor[i+c*plane].
    final var pixels=((DataBufferInt)target.getRaster().getDataBuffer()).getData();
    for(var i=0;i<plane;++i){
      final var color=pixels[i];
      if(bgr){
        // Blue, green, red plane order with raw 0–255 values.
        tensor[i]=color&255;
        tensor[i+plane]=color>>8&255;
        tensor[i+2*plane]=color>>16&255;
      }else{
        // Red, green, blue plane order scaled into 0–1.
        tensor[i]=(color>>16&255)/255f;
        tensor[i+plane]=(color>>8&255)/255f;
        tensor[i+2*plane]=(color&255)/255f;
      }
    }
    // Clears the reused target image so no frame stays in it.
    Arrays.fill(pixels,0);
  }

  private static FloatBuffer floats(final OrtSession.Result result,final String name){
    // Throws NoSuchElementException if the model has no output with that name.
    return ((OnnxTensor)result.get(name).orElseThrow()).getFloatBuffer();
  }

  private Liveness.Sample pose(final BufferedImage image)throws Exception{
    scale(image,large,bgr,true);
    try(var tensor=OnnxTensor.createTensor(env,FloatBuffer.wrap(bgr),new long[]{1,3,640,640});
        var result=face.run(Map.of("input",tensor))){
      final var decoder=new Liveness.Decoder(640,false);
      // Output names are built per stride, such as cls_8 or kps_32, and fed to the decoder in
      // stride order 8, 16, 32.
      for(var stride:new int[]{8,16,32})
        decoder.stage(stride,floats(result,"cls_"+stride),floats(result,"obj_"+stride),floats(result,"bbox_"+stride),floats(result,"kps_"+stride));
      return decoder.sample();
    }finally{Arrays.fill(bgr,0f);}
  }

  // bit set of the labels detected with a plausible score and box
  private int deviceMask(final BufferedImage image)throws Exception{
    scale(image,small,rgb,false);
    try(var tensor=OnnxTensor.createTensor(env,FloatBuffer.wrap(rgb),new long[]{1,3,320,320});
        var result=device.run(Map.of("image",tensor))){
      final var boxes=floats(result,"boxes");
      final var scores=floats(result,"scores");
      var mask=0;
      // Scores hold eight values per detection, one per label, and boxes hold four, so the
      // detection count is scores.capacity()/8.
      for(var i=0;i<scores.capacity()/8;++i){
        var label=0;
        // Picks the highest-scoring label; on a tie the lower index wins because the compare is
        // strict.
        for(var j=1;j<8;++j)if(scores.get(8*i+j)>scores.get(8*i+label))label=j;
        final var score=scores.get(8*i+label);
        // A detection counts only if its score is within [0.4, 1] and the box has positive extent,
        // with the third coordinate above the first and the fourth above the second.
        if(score>=0.4f&&score<=1f&&boxes.get(i*4+2)>boxes.get(i*4)&&boxes.get(i*4+3)>boxes.get(i*4+1))mask|=1<<label;
      }
      return mask;
    }finally{Arrays.fill(rgb,0f);}
  }

  record Result(boolean face,int mask,Liveness.Sample sample){}

  Result inspect(final byte[] jpeg,final int wanted)throws Exception{
    try(var input=new MemoryCacheImageInputStream(new ByteArrayInputStream(jpeg))){
      final var reader=ImageIO.getImageReadersByFormatName("jpeg").next();
      try{
        reader.setInput(input,true,true);
        // Width and height come from the header, so images over 1024 on either side are rejected
        // with IOException before any pixels are decoded.
        if(reader.getWidth(0)>1024||reader.getHeight(0)>1024)throw new IOException();
        final var image=reader.read(0);
        try{
          final var sample=pose(image);
          // With wanted equal to 0 the device model is skipped; otherwise only the wanted bits
          // survive.
          final int mask=wanted==0?0:deviceMask(image)&wanted;
          // face is true exactly when the decoder returned a sample.
          return new Result(sample!=null,mask,sample);
        }finally{image.flush();}
      }finally{reader.dispose();}
    }
  }

  @Override public void close()throws Exception{
    lease.close();
    face.close();
    device.close();
  }
}
